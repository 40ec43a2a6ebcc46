package ru.alneria.sdk

/**
 * Marks what native code reads or writes by name (fields, values), so it is kept as is.
 */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE)
@Retention(AnnotationRetention.BINARY)
annotation class Keep
