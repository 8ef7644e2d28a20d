package com.belrozo.ntv.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An BillingException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class BillingException extends Exception {

    /**
     * Package-visible and set once, by the constructor.
     */
    IabResult result;

    public BillingException(IabResult r) {
        // No underlying cause.
        this(r, null);
    }

    public BillingException(int response, String message) {
        this(new IabResult(response, message));
    }

    public BillingException(IabResult r, Exception cause) {
        // The message comes from the result, so r must not be null.
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     *
     * @return result the result (error) involved
     */
    public IabResult getResult() {
        return result;
    }
}
