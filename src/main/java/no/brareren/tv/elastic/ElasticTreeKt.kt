@file:JvmName("ElasticTreeKt")

package no.brareren.tv.elastic

/**
 * Index of the logging caller in the synthetic stack trace, used to build the log tag.
 */
const val CALL_STACK_INDEX = 17
