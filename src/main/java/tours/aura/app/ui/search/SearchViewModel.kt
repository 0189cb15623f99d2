/*
 * Backs a search screen with two LiveData outputs: guide, loaded from the local database by id,
 * and result, which holds sections of search hits. searchWeb runs a repository web search off the
 * main thread, publishing a loading state first and then the outcome. searchGuide searches an
 * already loaded Guide in memory and publishes success at once. Both searches write to the same
 * result, so whichever finishes last is what observers see.
 */
package tours.aura.app.ui.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tours.aura.app.R
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideSearchData
import tours.aura.app.data.GuideSearchSection
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.repository.GuideRepository
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.Result

class SearchViewModel(application: Application) : AndroidViewModel(application)
{
    /**
     * Pairs the web API client with the database's guide DAO; both getGuide and searchWeb go
     * through it.
     */
    var repository: GuideRepository = GuideRepository(GuideWebApi.create(), AppDatabase.getInstance(application).guideDao)
    val result = MutableLiveData<Result<List<GuideSearchSection>>>()

    val guide = MutableLiveData<Guide>()
    fun getGuide(id: Int)
    {
        // The database read is a suspend call, so it runs in a coroutine; fetchGuide returns a
        // nullable Guide, so observers may receive null.
        CoroutineScope(Dispatchers.Main).launch {
            guide.value = fetchGuide(id)
        }
    }

    private suspend fun fetchGuide(id: Int): Guide?
    {
        return repository.getGuideFromDB(id)
    }

    fun searchWeb(text: String)
    {
        result.value = Result.loading(null, true)
        CoroutineScope(Dispatchers.IO).launch {
            val webResult = repository.search(text)
            // LiveData.value may only be set on the main thread, so the result from the IO
            // coroutine is handed back to Main.
            CoroutineScope(Dispatchers.Main).launch {
                result.value = webResult
            }
        }
    }

    /**
     * Matching ignores case: names and descriptions match on substring, object tags only on
     * whole-tag equality. Objects, tours and chapters each form one section, added only when it
     * has hits, so a search with no hits still reports success with an empty list.
     */
    fun searchGuide(guide: Guide, text: String)
    {
        val sections = mutableListOf<GuideSearchSection>()
        var resultsFound: List<GuideSearchData>?

        val guideObjects = guide.objects?.filter { e -> e.name.contains(text, true) || e.tags?.any { it.equals(text, true) } ?: false || e.objectDescription?.contains(text, true) ?: false }
        resultsFound = guideObjects?.map { e -> GuideSearchData(e.id, e.name, e.picture, e.objectDescription ?: "", guide.id, guide.name, "object") }
        if (resultsFound != null)
            if (resultsFound.count() > 0)
                sections.add(GuideSearchSection(String.format(AppLocalisation.resources.get(R.string.found_in_exhibits), resultsFound.count()), resultsFound))

        val guideTours = guide.tours?.filter { e -> e.name.contains(text, true) || e.tourDescription?.contains(text, true) ?: false }
        resultsFound = guideTours?.map { e -> GuideSearchData(e.id, e.name, e.picture, e.tourDescription ?: "", guide.id, guide.name, "tour") }
        if (resultsFound != null)
            if (resultsFound.count() > 0)
                sections.add(GuideSearchSection(String.format(AppLocalisation.resources.get(R.string.found_in_tours), resultsFound.count()), resultsFound))

        val guideChapters = guide.chapters?.filter { e -> e.name.contains(text, true) || e.chapterDescription?.contains(text, true) ?: false }
        resultsFound = guideChapters?.map { e -> GuideSearchData(e.id, e.name, e.picture, e.chapterDescription ?: "", guide.id, guide.name, "chapter") }
        if (resultsFound != null)
            if (resultsFound.count() > 0)
                sections.add(GuideSearchSection(String.format(AppLocalisation.resources.get(R.string.found_in_chapters), resultsFound.count()), resultsFound))

        result.value = Result.success(sections, false)
    }
}
