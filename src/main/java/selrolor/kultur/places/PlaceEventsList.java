package selrolor.kultur.places;

import selrolor.kultur.main.CultureActivity;

public class PlaceEventsList extends CultureActivity {
}
