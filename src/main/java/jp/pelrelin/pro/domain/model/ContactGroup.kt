/*
 * Gathers recordings under one contact key, with the name and number when known, a count and the
 * latest call time.
 */
package jp.pelrelin.pro.domain.model

data class ContactGroup(
    val contactKey: String,
    val contactName: String?,
    val phoneNumber: String?,
    val recordings: List<Recording>,
    val totalCount: Int,
    val lastCallTimestamp: Long
)
