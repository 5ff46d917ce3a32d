/*
 * Form description made of screens that list field specs, plus the check of entered values against
 * every spec.
 */
package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import rhen.taxiandroid.register.spec.FormElementSpecification

@JsonIgnoreProperties(ignoreUnknown = true)
data class RegisterInterfaceDescription(val screens: List<RegisterScreen>){
    fun checkValid(registerData: RegisterData):List<RegisterError>{

        val errors = ArrayList<RegisterError>()
        val views = ArrayList<FormElementSpecification>()
        screens.forEach { views.addAll(it.views) }

        views
                .forEach{
                    // Takes the first entry with this id, so later duplicates are ignored; with no
                    // entry, valid() gets null, so unfilled fields are still checked.
                    val data = registerData.elements.firstOrNull { el -> it.id == el.id }?.data
                    if(!it.valid(data)) errors.add(
                            RegisterError(it.id,"Неверное значение")
                    )
                }
        return errors
    }
}
