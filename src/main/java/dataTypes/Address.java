/*
 * Plain mutable postal address; every field is public and starts null.
 */
package dataTypes;

public class Address {
    public String street1;
    public String street2;
    public String city;
    public String state;
    public String zip;
}
