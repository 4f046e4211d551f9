package com.brirolin.core.device.facade

/**
 * DEVICE指令
 *
 * @param id   指令ID
 * @param data 指令数据（可为null）
 */
data class Instruction(
    val id: Int,
    val data: ByteArray? = null
) {
    /**
     * Logs only the payload size; null data shows as 0.
     */
    override fun toString(): String {
        return "Instruction -- id: $id , data.size = ${data?.size ?: 0}"
    }
}
