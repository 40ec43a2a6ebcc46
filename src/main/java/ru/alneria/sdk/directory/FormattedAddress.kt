package ru.alneria.sdk.directory

/**
 * Структура адреса, используемая в UI. Содержит опциональные поля, для тех, которые в адресе отсутствуют.
 *
 * @property drilldownAddress строка адреса, отображаеммая пользователю
 * @property streetAddress информация об улицеы
 * @property addressComment комментарий к адресу
 * @property postCode почтовый код
 */
data class FormattedAddress (val drilldownAddress: String?, val streetAddress: String?, val addressComment: String?, val postCode: String?)
