/* Stand-in for the Paper 1.21.1 API, which no reachable registry serves: only the members this project calls. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.event.HoverEventSource;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable, HoverEventSource<HoverEvent.ShowItem> {
    private Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy, as on Paper: changes count only once handed back through setItemMeta. */
    public ItemMeta getItemMeta() {
        // Air also gets a meta in this stub, unlike Paper, whose getItemMeta gives null for air.
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new Meta() : (Meta) itemMeta.clone();
        // Always true in this stub, while Paper answers false when the meta cannot apply to the
        // material.
        return true;
    }

    /** Same material and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && stack.type == type && stack.meta.equals(meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack && isSimilar((ItemStack) obj) && ((ItemStack) obj).amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return type.name() + " x" + amount + (meta.customModelData != null ? " (model " + meta.customModelData + ")" : "");
    }

    /**
     * Paper adds a data version, leaves out an amount of 1 and nests the meta under one key, but
     * this stub puts name and model data beside type and amount.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta.displayName != null) map.put("display-name", meta.displayName);
        if (meta.customModelData != null) map.put("custom-model-data", meta.customModelData);
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> args) {
        ItemStack stack = new ItemStack(Material.valueOf((String) args.get("type")), ((Number) args.getOrDefault("amount", 1)).intValue());
        stack.meta.displayName = (String) args.get("display-name");
        Object model = args.get("custom-model-data");
        stack.meta.customModelData = model == null ? null : ((Number) model).intValue();
        return stack;
    }

    /**
     * Paper writes the item as NBT, but this stub writes four plain fields, so an empty name reads
     * back as no name.
     */
    public byte[] serializeAsBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(meta.displayName != null ? meta.displayName : "");
            out.writeInt(meta.customModelData != null ? meta.customModelData : Integer.MIN_VALUE);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            String name = in.readUTF();
            int model = in.readInt();
            stack.meta.displayName = name.isEmpty() ? null : name;
            stack.meta.customModelData = model == Integer.MIN_VALUE ? null : model;
            return stack;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The custom name, or the material's name in words, in brackets as Paper shows it. */
    public Component displayName() {
        // Paper gives a translatable component with a hover, but this stub gives plain text, e.g.
        // DIAMOND_SWORD as [Diamond Sword].
        if (meta.displayName != null) {
            return Component.text("[" + meta.displayName + "]");
        }
        StringBuilder words = new StringBuilder();
        for (String word : type.name().toLowerCase().split("_")) {
            if (words.length() > 0) words.append(' ');
            words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.text("[" + words + "]");
    }

    @Override
    public HoverEvent<HoverEvent.ShowItem> asHoverEvent(UnaryOperator<HoverEvent.ShowItem> op) {
        return HoverEvent.showItem(op.apply(HoverEvent.ShowItem.showItem(Key.key(type.name().toLowerCase()), amount)));
    }

    private static final class Meta implements ItemMeta {
        private String displayName;
        private Integer customModelData;

        @Override
        public boolean hasDisplayName() {
            return displayName != null;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public void setDisplayName(String name) {
            this.displayName = name;
        }

        @Override
        public boolean hasCustomModelData() {
            return customModelData != null;
        }

        @Override
        public int getCustomModelData() {
            return customModelData;
        }

        @Override
        public void setCustomModelData(Integer data) {
            this.customModelData = data;
        }

        @Override
        public Meta clone() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.customModelData = customModelData;
            return copy;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Meta && Objects.equals(((Meta) obj).displayName, displayName)
                    && Objects.equals(((Meta) obj).customModelData, customModelData);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, customModelData);
        }
    }
}
