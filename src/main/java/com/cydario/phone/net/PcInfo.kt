/*
 * Holds a PC's id, name, online flag and lastSeen number as immutable data with value equality.
 */
package com.cydario.phone.net

data class PcInfo(val pcId: String, val name: String, val online: Boolean, val lastSeen: Long)
