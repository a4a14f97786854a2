package de.pritelix.cs.st.ibugs;

import java.io.Serializable;
import java.util.Date;

/**
 * A CVS transaction: the commits of one change, with its first and last check-in time.
 */
public class Transaction implements Serializable {

    private Date beginTime;

    private Date endTime;

    private String transactionId;

    public Transaction(Date beginTime, Date endTime, String transactionId) {
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.transactionId = transactionId;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "#" + transactionId + " (" + beginTime + " - " + endTime + ")";
    }
}
