/*
 * Keeps process-wide state (current content and a feature flag map) that the companion exposes
 * statically, and starts logging and a background country lookup when the process starts. Every
 * companion accessor goes through appContext, so onCreate must assign it before anything reads
 * them.
 */
package no.brareren.tv

import android.app.Application
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import no.brareren.tv.elastic.ElasticTree
import no.brareren.tv.models.Content
import no.brareren.tv.network.NetworkApi
import no.brareren.tv.utils.FlipperInitializer
import no.brareren.tv.utils.ProductionTree
import no.brareren.tv.utils.currentCountry
import timber.log.Timber

open class TvApp : Application() {

    private var currentContent: Content? = null
    private var features: Map<String, Boolean>? = null

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context

        var currentContent: Content?
            get() {
                // The safe cast makes each getter return null, and each setter do nothing,
                // whenever the application context is not a TvApp.
                val app = appContext as? TvApp ?: return null
                return app.currentContent
            }
            set(value) {
                val app = appContext as? TvApp ?: return
                app.currentContent = value
            }

        var features: Map<String, Boolean>?
            get() {
                val app = appContext as? TvApp ?: return null
                return app.features
            }
            set(value) {
                val app = appContext as? TvApp ?: return
                app.features = value
            }
    }

    override fun onCreate() {
        super.onCreate()
        FlipperInitializer.init(this)
        // This is assigned before the logger and country setup, so code that runs from those steps
        // can already use the companion accessors.
        appContext = applicationContext
        initLogger()
        initCountry()
    }

    private fun initCountry() {
        // The GlobalScope coroutine is tied to no lifecycle and runs on the IO dispatcher, so
        // onCreate returns before the lookup finishes.
        GlobalScope.launch(Dispatchers.IO) {
            val info = try {
                Timber.v("Check country")
                NetworkApi.instance.getCountryInfo()
            } catch (e: Throwable) {
                Timber.e(e, "Can't init country")
                // A failed fetch leaves the country unset, and nothing here retries it.
                return@launch
            }
            // Storing the result is wrapped separately, so an error while assigning or logging is
            // logged instead of escaping the coroutine.
            try {
                this@TvApp.currentCountry = info
                Timber.v("Country: ${this@TvApp.currentCountry}")
            } catch (e: Throwable) {
                Timber.e(e, "Can't init country")
            }
        }
    }

    private fun initLogger() {
        Timber.plant(ProductionTree())
        // Both trees are planted, so every Timber call goes to each of them.
        Timber.plant(ElasticTree(this))
    }
}
