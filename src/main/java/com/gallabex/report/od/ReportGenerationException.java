package com.gallabex.report.od;

/**
 * Exception that can be thrown and caught at a high-level abstraction level
 * when checking for errors during the generation of the report.
 */
public class ReportGenerationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ReportGenerationException(final String message) {
        super(message);
    }

    /**
     * The cause is kept, and getMessage returns the cause's toString.
     */
    public ReportGenerationException(final Exception rootException) {
        super(rootException);
    }

}
