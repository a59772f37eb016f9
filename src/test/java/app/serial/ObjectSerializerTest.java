/*
 * Round-trips an Order through ObjectSerializer: encode gives a Map, which is wrapped in a
 * JSONObject and decoded back. The check covers the id field inherited from Base, plain values and
 * the string list.
 */
package app.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ObjectSerializerTest {
    public static class Base {
        public String id;
    }

    public static class Order extends Base {
        public int amount;
        public boolean paid;
        public String note;
        public List<String> items = new ArrayList<>();
    }

    @Test
    public void encodedObjectDecodesToTheSameFields() throws Exception {
        Order o = new Order();
        o.id = "A1";
        o.amount = 250;
        o.paid = true;
        o.items.addAll(Arrays.asList("x", "y"));
        ObjectSerializer s = new ObjectSerializer();
        Map<?, ?> map = (Map<?, ?>) s.encode(o);
        // The null note is left out of the encoded map, not stored as a null entry, and decodes
        // back as null.
        assertFalse(map.containsKey("note"));
        Order back = (Order) s.decode(new JSONObject(map), Order.class);
        assertEquals("A1", back.id);
        assertEquals(250, back.amount);
        assertEquals(true, back.paid);
        assertNull(back.note);
        assertEquals(Arrays.asList("x", "y"), back.items);
        // Text that is not JSON decodes to null instead of throwing.
        assertNull(s.decode("not json", Order.class));
    }
}
