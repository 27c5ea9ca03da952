// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.ecommerce): a product of an
// ecommerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    private final Map<String, String> fields = new HashMap<String, String>();

    public Product setId(String id) {
        fields.put("id", id);
        return this;
    }

    public Product setName(String name) {
        fields.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        fields.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        fields.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        fields.put("qt", String.valueOf(quantity));
        return this;
    }

    /** The fields as hit parameters under prefix, e.g. "&pr1id". */
    public Map<String, String> toParams(String prefix) {
        // This method has no public counterpart in the real Product, which passes its fields to a
        // hit through HitBuilders.addProduct.
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            params.put(prefix + e.getKey(), e.getValue());
        }
        return params;
    }
}
