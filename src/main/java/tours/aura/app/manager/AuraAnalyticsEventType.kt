/*
 * Event kinds whose names go unchanged into an event's eventType.
 */
package tours.aura.app.manager

enum class AuraAnalyticsEventType {
    guide,
    chapterListen,
    objectListen,
    roomListen,
    collectionListen
}
