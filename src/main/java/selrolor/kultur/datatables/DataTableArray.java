package selrolor.kultur.datatables;

public class DataTableArray {
	public static DataTable[] tables = {
		new Events(),
		new Places(),
		new KeyStore(),
		new Spots(),
		new SpotImages(),
		new EventCategories(),
		new PlaceCategories(),
		new EventCategoryIds(),
		new PlaceEvents(),
		new PlaceEventsExpanded(),
        new ArticleModel()
	};
	
		/**
		 * The same tables in the same order, minus KeyStore.
		 */
		public static DataTable[] tablesWithoutKeyStore = {
			new Events(),
			new Places(),
			new Spots(),
			new SpotImages(),
			new EventCategories(),
			new PlaceCategories(),
			new EventCategoryIds(),
			new PlaceEvents(),
			new PlaceEventsExpanded(),
            new ArticleModel()
		};
}
