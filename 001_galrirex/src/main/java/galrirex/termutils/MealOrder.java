/*
 * Mutable record of one found order. setOrder sets the number and status together, and the meal
 * name and request time are filled in later by their own setters.
 */
package galrirex.termutils;

/**
 * Nalezena objednavka uzivatele: cislo objednavky a jeji stav.
 */
public class MealOrder {

    private int orderNumber;
    private int status;
    private String mealName;
    private String requestTime;

    public MealOrder(int orderNumber, int status) {
        // Delegates to setOrder so the constructor and later updates assign the number and status
        // the same way.
        setOrder(orderNumber, status);
    }

    public void setOrder(int orderNumber, int status) {
        this.orderNumber = orderNumber;
        this.status = status;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMealName() {
        return mealName;
    }

    public void setMealName(String mealName) {
        this.mealName = mealName;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }
}
