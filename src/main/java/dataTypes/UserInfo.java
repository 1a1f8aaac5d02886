/*
 * Eagerly created singleton for the user's name, email and billing address. Its stat field holds
 * the statInfo singleton, so both paths reach the same thermostat record.
 */
package dataTypes;

public class UserInfo {

    private static UserInfo ourInstance = new UserInfo();
    public String firstName;
    public String lastName;
    public String email;
    public Address billingAddress = new Address();
    public statInfo stat = dataTypes.statInfo.getInstance();


    public static UserInfo getInstance() {
        return ourInstance;
    }
}
