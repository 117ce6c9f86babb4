/*
 * Settings screen that shows a web page inside a WebView. The URL and title travel in the fragment
 * arguments and are copied into fields in onCreate. onViewCreated attaches a client, shows the
 * progress bar and loads the URL, and the client then toggles the bar on page start and finish and
 * shows a toast on load errors. handleBack steps back through the WebView history and returns true
 * only when there is no history left.
 */
package com.galdazo.actions.membership

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R

class SettingsWebViewFragment : SettingsFragment() {

    companion object {
        private val TAG = SettingsWebViewFragment::class.java.name

        fun getTag() : String {
            return TAG
        }

        /**
         * Title and URL travel in arguments, which the framework keeps when the fragment is
         * recreated.
         */
        fun newInstance(url : String, title : String) : SettingsWebViewFragment {
            val frag = SettingsWebViewFragment()
            // These keys must match the ones onCreate reads back.
            frag.arguments = Bundle().apply { putString("title", title); putString("url", url) }
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments leave both fields null.
        title = arguments?.getString("title")
        url = arguments?.getString("url")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_settings_webview,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The client is set before loadUrl so that the callbacks for the first page reach it.
        requireView().findViewById<WebView>(ViewIds.webView).webViewClient = SettingsWebViewClient()

        requireView().findViewById<WebView>(ViewIds.webView).canGoBack()
        // Shows the spinner right away, before onPageStarted fires.
        requireView().findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE

        requireView().findViewById<WebView>(ViewIds.webView).loadUrl(url)
    }

    private var title : String? = null
    private var url : String? = null

    inner class SettingsWebViewClient() : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // The fragment's view may already be gone when the page finishes
            this@SettingsWebViewFragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)?.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Runs for every navigation inside the WebView, so the spinner reappears on each new
            // page.
            this@SettingsWebViewFragment.view?.findViewById<ProgressBar>(ViewIds.progressBar)?.apply {
                visibility = View.VISIBLE
            }
        }

        override fun onReceivedError(
            view: WebView?, request: WebResourceRequest,
            error: WebResourceError
        ) {
            val errorCode = error.errorCode
            val description = error.description.toString()
            val failingUrl = request.url.toString()
            // The request-based overload forwards to the older signature, so both paths show the
            // same toast.
            onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedError(
            view: WebView?, errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Toast.makeText(
                context,
                "4 - Error - $description",
                Toast.LENGTH_SHORT
            ).show()
        }

    }

    /**
     * Returns the title taken from the arguments, or null if none was given.
     */
    override fun getTitle(): String? {
        return title
    }

    fun handleBack() : Boolean {
        // Returns false after stepping back a page, and true when the WebView has no history to go
        // back to.
        return if (requireView().findViewById<WebView>(ViewIds.webView).canGoBack()) {
            requireView().findViewById<WebView>(ViewIds.webView).goBack()
            false
        } else {
            true
        }
    }

}
