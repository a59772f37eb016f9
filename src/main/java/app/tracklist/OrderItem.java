/*
 * Holds one order-list row: the inherited name and cover plus order number, product, price, pay
 * and renewal times, attempt count and status.
 */
package app.tracklist;

import android.graphics.drawable.Drawable;

public class OrderItem extends CoverItem {
    /**
     * OrderListAdapter passes this straight to Date, so it is read as milliseconds; zero hides the
     * line.
     */
    public long renewalTime;
    public String orderNumber;
    public int attemptCount;
    public String productName;
    public String productDetail;
    public double price;
    /**
     * Seconds; OrderListAdapter multiplies by 1000 before formatting.
     */
    public long payTime;
    public String status;

    public OrderItem() {}
    public OrderItem(String name, Drawable cover,long renewalTime,String orderNumber,int attemptCount,String productName,String productDetail,double price,long payTime,String status) {
        super(name, cover);
        this.renewalTime = renewalTime;
        this.orderNumber = orderNumber;
        this.attemptCount = attemptCount;
        this.productName = productName;
        this.productDetail = productDetail;
        this.price = price;
        this.payTime = payTime;
        this.status = status;
    }

    /**
     * Passes only the type upward; order fields keep null or zero, which OrderListAdapter treats
     * as absent.
     */
    public OrderItem(int type) {
        super(type);
    }
}
