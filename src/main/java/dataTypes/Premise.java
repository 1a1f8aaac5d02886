package dataTypes;

import org.json.JSONObject;

/**
 * One premise (a property with an account) of the signed-in user, as a row of the portal's
 * premises.json: premise_id, account_number and address.
 */
public class Premise {
    private String premise_id;
    private String account_number;
    private String address;

    public Premise() {
    }

    public Premise(JSONObject obj) {
        premise_id = obj.optString("premise_id", "");
        account_number = obj.optString("account_number", "");
        address = obj.optString("address", "");
    }

    public String getPremise_id() {
        return premise_id;
    }

    public String getAccount_number() {
        return account_number;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
