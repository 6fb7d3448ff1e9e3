/*
 * Callback reporting whether a loaded week list contains any events.
 */
package selrolor.kultur.events;

public interface NoEventsInWeekListener {
	public void noEventsThisWeek(boolean hasEvents);
}
