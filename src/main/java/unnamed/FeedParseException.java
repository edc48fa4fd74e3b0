/*
 * Checked exception for feed parsing that joins an optional message, parser position and cause
 * into one text, and keeps the cause so printStackTrace prints it beneath its own line.
 */
package unnamed;

public final class FeedParseException extends Exception {
    public Throwable cause;

    public FeedParseException(String message, XmlParser parser, Throwable cause) {
        // Null parts add nothing; for example, message "bad" with no parser or cause gives "bad "
        // with a trailing space.
        super(new StringBuffer()
                .append((message == null ? "" : new StringBuffer().append(message).append(" ").toString()))
                .append((parser == null ? "" : new StringBuffer().append("(position:").append(parser.getPosition()).append(") ").toString()))
                .append((cause == null ? "" : new StringBuffer().append("caused by: ").append(cause).toString()))
                .toString());
        this.cause = cause;
    }

    public FeedParseException(String message) {
        super(message);
    }

    public final void printStackTrace() {
        if (this.cause == null) {
            super.printStackTrace();
            return;
        }
        // Locking System.err keeps the header and nested trace together against other threads that
        // also lock it.
        synchronized (System.err) {
            System.err.println(new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString());
            this.cause.printStackTrace();
        }
    }
}
