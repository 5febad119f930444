// A caller's part: builds an om_componentlist bill through the host stand-in, checks it and
// prints the errors and the demand-date prompt.
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.om.business.stock.OMStockDataCheck;

public class StockCheckExample {
	public static void main(String[] args) {
		DynamicObject org = new DynamicObject("bos_org", "id", 1L);
		BusinessDataServiceHelper.put("bd_warehouse", new DynamicObject("bd_warehouse", "id", 10L, "isopenlocation", true));
		BusinessDataServiceHelper.put("mpdm_calendar", new DynamicObject("mpdm_calendar", "org", 1L, "date", day(5)));
		DynamicObject product = material(100L);
		DynamicObject plan = new DynamicObject("mpdm_replaceplan", "id", 7L);
		DynamicObject bill = new DynamicObject("om_componentlist", "org", org, "productid", product,
				"transactiontypeid", new DynamicObject("mpdm_transactproduct", "stockmaterials", "A", "isconsiderloss", true),
				// Component lists skip the demand date, so this order entry and the off day on the 5th
				// leave the prompt empty.
				"orderentryid", new DynamicObject("om_orderentry", "planbegintime", day(3), "planendtime", day(10)),
				"stockentry", new DynamicObjectCollection(
						// Always backflushed from warehouse 10, which has location management, with no
						// location; the main row of plan 7 at 60.
						row("materialid", material(200L), "isbackflush", "B", "issuemode", "A",
								"warehouseid", new DynamicObject("bd_warehouse", "id", 10L), "backflushtime", "A",
								"overissuecontrl", "A", "supplyorgid", org, "wastagerateformula", "A",
								"replaceplan", plan, "pid", "0", "ismainreplace", true, "useratio", 60),
						// Priority 1 of plan 7 at 30, so the plan totals 90; no backflush or issue mode.
						row("materialid", material(201L), "wastagerateformula", "A",
								"replaceplan", plan, "pid", "1", "priority", 1, "useratio", 30),
						// The product itself, always backflushed, with nothing else filled.
						row("materialid", product, "isbackflush", "B", "issuemode", "B")));
		IDataModel model = new BillDataModel(bill);
		OMStockDataCheck check = new OMStockDataCheck(3, model).invoke(model);
		System.out.println("errors: " + check.getErr());
		System.out.println("confirm: " + check.getConfirmstr());
	}

	private static DynamicObject row(Object... namesAndValues) {
		DynamicObject row = new DynamicObject("stockentry", namesAndValues);
		row.set("isstockallot", false);
		return row;
	}

	private static DynamicObject material(long id) {
		return new DynamicObject("bd_material", "id", id, "masterid", new DynamicObject("bd_material", "id", id));
	}

	private static Date day(int dayOfMonth) {
		return Date.from(LocalDate.of(2026, 12, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}
