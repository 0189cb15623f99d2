/*
 * Builds the report page URL from a type, numeric id and content name.
 */
package tours.aura.app.ui.report

import java.net.URLEncoder

class WebAction (val type: String, val id: Int, val content: String) {
    val url: String
        get() = "${System.getProperty("aura.web.url", "https://app-backend.example")}/reports/selectissue?type=$type&content=$id&name=${URLEncoder.encode("$content","utf-8")}"
}
