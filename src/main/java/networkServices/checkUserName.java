/*
 * Deprecated, empty class with no fields or methods.
 */
package networkServices;

@Deprecated
public class checkUserName {
}
