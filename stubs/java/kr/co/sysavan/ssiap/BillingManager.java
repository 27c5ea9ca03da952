// Stand-in for the maker's billing library (kr.co.sysavan.ssiap): the product registry that the
// app fills from its store list and that Billing reads. Written from the app's calls only.
package kr.co.sysavan.ssiap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager {

    public enum ProductType { SINGLE_PERMANENCY_ITEM }

    public static class Product {
        public final String sku;
        public final String productId;
        public final String name;
        public final String price;
        public final ProductType type;

        public Product(String sku, String productId, String name, String price, ProductType type) {
            this.sku = sku;
            this.productId = productId;
            this.name = name;
            this.price = price;
            this.type = type;
        }
    }

    private static BillingManager instance;

    private final List<Product> products = new ArrayList<Product>();
    private final Set<String> includedPaidItems = new HashSet<String>();

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    public synchronized void clearProducts() {
        products.clear();
        includedPaidItems.clear();
    }

    public synchronized void addProduct(Product product) {
        products.add(product);
    }

    /** Debug builds list such SKUs; the stand-in only records them (nothing is granted). */
    public synchronized void addIncludedPaidItem(String skuLower) {
        includedPaidItems.add(skuLower);
    }

    public synchronized List<Product> getProductList() {
        return new ArrayList<Product>(products);
    }

    synchronized Product findBySku(String sku) {
        for (Product p : products) {
            if (p.sku != null && p.sku.equals(sku)) {
                return p;
            }
        }
        return null;
    }
}
