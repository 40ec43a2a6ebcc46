/*
 * The two tabs of the current-orders screen: bundles and orders.
 */
package currentorders;

public enum CurrentOrdersTab {
  BUNDLES,
  ORDERS
}
