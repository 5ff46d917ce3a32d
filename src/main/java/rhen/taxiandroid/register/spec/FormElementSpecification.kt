/*
 * Base type of the registration form elements. Jackson reads each server description into the
 * subclass named by its "type" property, and each subclass may override valid() to check what was
 * stored for it. Input elements go through check(), which trims the value with valueText() and
 * runs the subclass's rule only on non-empty text. That keeps the required/optional decision in
 * one place, and leaves each rule to judge only the text itself. Labels and Check keep the default
 * valid(), which accepts anything.
 */
package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One element of a registration screen, as the server describes it in getinterfacedescr.
 * The kind is named by the "type" property, equal to the class name, e.g.
 * {"type":"Input","id":"surname","name":"Фамилия","hint":"Иванов","required":true}.
 * valid() checks a stored value (null when nothing is stored) the way the element's widget does.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = Label::class, name = "Label"),
        JsonSubTypes.Type(value = LabelHtml::class, name = "LabelHtml"),
        JsonSubTypes.Type(value = Input::class, name = "Input"),
        JsonSubTypes.Type(value = InputEmail::class, name = "InputEmail"),
        JsonSubTypes.Type(value = InputNumber::class, name = "InputNumber"),
        JsonSubTypes.Type(value = InputPhoneNumber::class, name = "InputPhoneNumber"),
        JsonSubTypes.Type(value = InputVehicleNum::class, name = "InputVehicleNum"),
        JsonSubTypes.Type(value = InputVehicleVin::class, name = "InputVehicleVin"),
        JsonSubTypes.Type(value = InputPassport::class, name = "InputPassport"),
        JsonSubTypes.Type(value = Select::class, name = "Select"),
        JsonSubTypes.Type(value = Check::class, name = "Check"),
        JsonSubTypes.Type(value = CheckAgree::class, name = "CheckAgree"),
        JsonSubTypes.Type(value = LoadImage::class, name = "LoadImage")
)
/**
 * Worked through check(): required false with data "  " trims to "" and passes; required true with
 * null fails; data " ab " hands "ab" to the rule. Sealed, so every subclass sits in this package
 * and must also be named in the JsonSubTypes list for Jackson to build it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
sealed class FormElementSpecification {

    /** Element id, the key of its ElementData and RegisterError. Labels have "" */
    abstract val id: String

    /** Labels and plain checkboxes accept anything */
    open fun valid(data: Any?): Boolean = true

    /** Text of a stored value, or "" for null */
    protected fun valueText(data: Any?): String = data?.toString()?.trim() ?: ""

    /** A required element needs a value; any given value must match the rule */
    protected fun check(required: Boolean, data: Any?, rule: (String) -> Boolean): Boolean =
            if (valueText(data) == "") !required else rule(valueText(data))
}
