package loading;

/** Where a cached order's data last came from. */
public class OrderLoadState {
    public enum LoadStatus { NETWORK_VALID, CACHE_CHECKED }
}
