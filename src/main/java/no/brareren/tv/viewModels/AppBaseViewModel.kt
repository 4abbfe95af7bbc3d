/*
 * Holds a shared stream of one-shot error messages and lets an AppBaseFragment subscribe itself to
 * this view model's live data.
 */
package no.brareren.tv.viewModels

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import no.brareren.tv.ui.AppBaseFragment
import no.brareren.tv.utils.LiveDataEvent

open class AppBaseViewModel : ViewModel() {

    protected val _errorsLiveData = MutableLiveData<LiveDataEvent<String>>()
    val errorsLiveData: LiveData<LiveDataEvent<String>>
        get() = _errorsLiveData


    /**
     * A fragment that is not an AppBaseFragment is ignored without error.
     */
    fun subscribeFragment(fragment: Fragment) {
        (fragment as? AppBaseFragment)?.subscribeLiveData(this)
    }
}
