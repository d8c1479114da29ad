// Stand-in for Minecraft's SlotActionType (intermediary class_1713); not the game.
package net.minecraft;

public enum class_1713 {
    /** PICKUP */
    field_7790,
    /** QUICK_MOVE */
    field_7794,
    /** SWAP */
    field_7791,
    /** THROW */
    field_7795,
    /** PICKUP_ALL */
    field_7793,
    /** QUICK_CRAFT */
    field_7789
}
