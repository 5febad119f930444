package kd.bd.mpdm.common.stockchange.utils;

import java.util.List;

public class EntityNameUtils {
	private static final List<String> ALL_STOCK_CHANGE_NAME = List.of("om_stockchange", "om_xxstockchange");

	/** The entity names of the stock-change bills. */
	public static List<String> getAllStockChangeName() {
		return ALL_STOCK_CHANGE_NAME;
	}
}
