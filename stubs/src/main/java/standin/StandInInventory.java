/* Stand-in for the Paper server's player inventory: 36 slots, the first of them held in the main hand. */
package standin;

import java.util.HashMap;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory {
    /**
     * Only the 36 storage slots are held, so getContents gives 36 entries; Bukkit's player
     * inventory also holds four armour slots and the off hand, and its getContents gives 41.
     */
    private final ItemStack[] slots = new ItemStack[36];

    /** Fills similar stacks first, then empty slots; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < slots.length && left > 0; slot++) {
                    if (pass == 0 ? slots[slot] == null || !slots[slot].isSimilar(items[i]) : slots[slot] != null) continue;
                    if (slots[slot] == null) slots[slot] = withAmount(items[i], 0);
                    int moved = Math.min(left, items[i].getMaxStackSize() - slots[slot].getAmount());
                    slots[slot].setAmount(slots[slot].getAmount() + moved);
                    left -= moved;
                }
            }
            if (left > 0) leftovers.put(i, withAmount(items[i], left));
        }
        return leftovers;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int left = items[i].getAmount();
            for (int slot = 0; slot < slots.length && left > 0; slot++) {
                if (slots[slot] == null || !slots[slot].isSimilar(items[i])) continue;
                int taken = Math.min(left, slots[slot].getAmount());
                slots[slot].setAmount(slots[slot].getAmount() - taken);
                if (slots[slot].getAmount() == 0) slots[slot] = null;
                left -= taken;
            }
            if (left > 0) leftovers.put(i, withAmount(items[i], left));
        }
        return leftovers;
    }

    private static ItemStack withAmount(ItemStack item, int amount) {
        ItemStack copy = item.clone();
        copy.setAmount(amount);
        return copy;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** The held stack itself, so changes to it change the inventory, as on Paper; AIR when empty. */
    @Override
    public ItemStack getItemInMainHand() {
        // The main hand is always slot 0 here, whereas Bukkit uses the selected hotbar slot, which
        // getHeldItemSlot reports as 0 to 8.
        return slots[0] != null ? slots[0] : new ItemStack(org.bukkit.Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        slots[0] = item == null || item.getType() == org.bukkit.Material.AIR ? null : item;
    }
}
