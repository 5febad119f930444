/*
 * Runs OMStockDataCheck over bills built as in-memory DynamicObjects and compares the error text
 * and the confirmation prompt with expected strings. Each test picks an entity name, a transaction
 * type and stock rows, wraps the bill in a BillDataModel, constructs the check with the row count
 * and the model, then calls invoke. The in-memory store is static, so the store method refills it
 * before each test: warehouse 10 has location management, 11 has none, and the 5th and 6th are off
 * days for org 1.
 */
package kd.mmc.om.business.stock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OMStockDataCheckTest {
	private static final DynamicObject ORG = new DynamicObject("bos_org", "id", 1L);
	/**
	 * Id 100 with master 100; several tests use material 101 with master 100, so their component
	 * and the product share a master but not an id.
	 */
	private static final DynamicObject PRODUCT = material(100L, 100L);
	private static final DynamicObject PLAN = new DynamicObject("mpdm_replaceplan", "id", 7L);

	@BeforeEach
	void store() {
		// put replaces the entity's stored list rather than adding to it, so no test sees objects
		// left by another.
		BusinessDataServiceHelper.put("bd_warehouse", new DynamicObject("bd_warehouse", "id", 10L, "isopenlocation", true),
				new DynamicObject("bd_warehouse", "id", 11L, "isopenlocation", false));
		BusinessDataServiceHelper.put("mpdm_calendar", new DynamicObject("mpdm_calendar", "org", 1L, "date", day(5)),
				new DynamicObject("mpdm_calendar", "org", 1L, "date", day(6)));
	}

	/** A row that passes every check, with the given values over it. */
	private static DynamicObject row(Object... namesAndValues) {
		// Defaults that the tests expect to raise no error: backflush and issue mode A, overissue
		// control A, a supply org and no stock allotment.
		Object[] passing = { "materialid", material(200L, 200L), "isbackflush", "A", "issuemode", "A",
				"overissuecontrl", "A", "supplyorgid", ORG, "isstockallot", false };
		// The overrides come after the defaults, and the DynamicObject constructor sets pairs in
		// order, so a later value wins; a null override clears a default.
		return new DynamicObject("stockentry", Stream.concat(Stream.of(passing), Stream.of(namesAndValues)).toArray());
	}

	private static DynamicObject bill(String entityName, Object transactionType, DynamicObject... rows) {
		// The order entry plans the 3rd to the 10th, which the demand-date tests rely on for
		// defaulting and capping.
		return new DynamicObject(entityName, "org", ORG, "productid", PRODUCT, "transactiontypeid", transactionType,
				"orderentryid", new DynamicObject("om_orderentry", "planbegintime", day(3), "planendtime", day(10)),
				"stockentry", new DynamicObjectCollection(rows));
	}

	private static OMStockDataCheck check(DynamicObject bill) {
		IDataModel model = new BillDataModel(bill);
		return new OMStockDataCheck(model.getEntryEntity("stockentry").size(), model).invoke(model);
	}

	private static String err(String entityName, Object transactionType, DynamicObject... rows) {
		return check(bill(entityName, transactionType, rows)).getErr().toString();
	}

	private static DynamicObject material(long id, long masterId) {
		return new DynamicObject("bd_material", "id", id, "masterid", new DynamicObject("bd_material", "id", masterId));
	}

	private static Date day(int dayOfMonth) {
		// Midnight in the system zone, the same zone CalendarUtils uses to turn dates into days.
		return Date.from(LocalDate.of(2026, 12, dayOfMonth).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	@Test
	void reportsMissingRowFields() {
		// Row 2 is built without the defaults. The expected text puts its missing component first,
		// then row 1's messages, then row 2's backflush and issue mode.
		assertEquals("第[2]行分录组件编码必填。第[1]行分录倒冲为‘始终倒冲’,供货仓库必填。第[1]行分录倒冲为‘始终倒冲’,倒冲时机必填。"
				+ "第[1]行分录超发控制必填。第[1]行分录供货库存组织必填。第[2]行分录倒冲必填。第[2]行分录领送料方式必填。",
				err("om_mftstock", null, row("isbackflush", "B", "overissuecontrl", null, "supplyorgid", null),
						new DynamicObject("stockentry", "isstockallot", false)));
	}

	@Test
	void issueModeCIsExemptFromTheModeRules() {
		// The same gaps that raise errors elsewhere, plus owner type org with no owner and stock
		// allotment with no transfer-out org, are expected to pass when the issue mode is C.
		assertEquals("", err("om_mftstock", null, row("isbackflush", "B", "issuemode", "C", "overissuecontrl", null,
				"supplyorgid", null, "supplymode", "bos_org", "isstockallot", true)));
	}

	@Test
	void locationIsRequiredOnlyForAlwaysBackflushFromALocationWarehouse() {
		DynamicObject located = new DynamicObject("bd_warehouse", "id", 10L);
		// Only row 1 is expected to fail. Row 2 has a location, row 3 is not always-backflushed
		// and row 4's warehouse, 11, has no location management.
		assertEquals("第[1]行分录倒冲为‘始终倒冲’且供货仓库启用了仓位管理,供货仓位必填。",
				err("om_mftstock", null, row("isbackflush", "B", "backflushtime", "A", "warehouseid", located),
						row("isbackflush", "B", "backflushtime", "A", "warehouseid", located, "location", ORG),
						row("warehouseid", located),
						row("isbackflush", "B", "backflushtime", "A", "warehouseid", new DynamicObject("bd_warehouse", "id", 11L))));
	}

	@Test
	void transferOutOrgIsCheckedOnlyOnMftStock() {
		DynamicObject allotted = row("isstockallot", true);
		assertEquals("第[1]行分录物料启用备料调拨,调出组织必填。", err("om_mftstock", null, allotted,
				row("isstockallot", true, "outorgunitid", ORG)));
		// The same allotted row with no transfer-out org passes on a stock-change bill.
		assertEquals("", err("om_stockchange", null, allotted));
	}

	@Test
	void wastageFormulaIsCheckedOnlyWhenTheTypeConsidersLoss() {
		assertEquals("第[1]行分录损耗计算公式必填。",
				err("om_mftstock", new DynamicObject("mpdm_transactout", "feedtype", "E", "isconsiderloss", true), row(),
						row("wastagerateformula", "B")));
		// With isconsiderloss unset, getBoolean reads false, and the row without a formula passes.
		assertEquals("", err("om_mftstock", new DynamicObject("mpdm_transactout", "feedtype", "E"), row()));
	}

	@Test
	void ownerIsRequiredOnlyForOwnerTypeOrg() {
		// Rows 2 and 3 pass: one has an owner, and the other's owner type is bd_supplier.
		assertEquals("第[1]行分录货主类型为业务单元，货主必填。", err("om_mftstock", null, row("supplymode", "bos_org"),
				row("supplymode", "bos_org", "supplierid", ORG), row("supplymode", "bd_supplier")));
	}

	@Test
	void reportsThePlansMainRowWhenRatiosMissOneHundred() {
		// Ratios total 60 + 30 = 90; the expected message names row 2, the main row, not the first
		// row of the plan.
		assertEquals("第[2]行分录对应的替代方案使用比例之和不等于100%。", err("om_mftstock", null,
				row("replaceplan", PLAN, "pid", "1", "priority", 1, "useratio", 30),
				row("replaceplan", PLAN, "pid", "0", "ismainreplace", true, "useratio", 60)));
	}

	@Test
	void planRatioCountsOneChildPerPriorityAndNeedsAMainRow() {
		DynamicObject orphan = new DynamicObject("mpdm_replaceplan", "id", 8L);
		// 40 + 30 + 30 = 100 passes only if the two priority-1 rows count once, and plan 8, which
		// has no main row, raises nothing.
		assertEquals("", err("om_mftstock", null, row("replaceplan", PLAN, "pid", "0", "ismainreplace", true, "useratio", 40),
				row("replaceplan", PLAN, "pid", "1", "priority", 1, "useratio", 30),
				row("replaceplan", PLAN, "pid", "1", "priority", 1, "useratio", 30),
				row("replaceplan", PLAN, "pid", "1", "priority", 2, "useratio", 30),
				row("replaceplan", orphan, "pid", "1", "priority", 1, "useratio", 50)));
		assertEquals("", err("om_stockchange", null, row("replaceplan", PLAN, "pid", "0", "ismainreplace", true, "useratio", 60)));
	}

	@Test
	void reportsComponentThatIsTheProduct() {
		assertEquals("第[1]行分录对应的组件编码等于产品编码。", err("om_componentlist",
				new DynamicObject("mpdm_transactproduct", "stockmaterials", "A"), row("materialid", material(101L, 100L)), row()));
	}

	@Test
	void componentEqualsProductFollowsTheTypeAndTheBill() {
		DynamicObject otherVersion = row("materialid", material(101L, 100L));
		DynamicObject product = row("materialid", PRODUCT);
		// Stock materials B, a feed-type transaction type and no type each leave the shared-master
		// component unflagged.
		assertEquals("", err("om_componentlist", new DynamicObject("mpdm_transactproduct", "stockmaterials", "B"), otherVersion));
		assertEquals("", err("om_componentlist", new DynamicObject("mpdm_transactout", "feedtype", "E"), otherVersion));
		assertEquals("", err("om_componentlist", null, otherVersion));
		DynamicObject noProduct = bill("om_componentlist", new DynamicObject("mpdm_transactproduct", "stockmaterials", "A"),
				row("materialid", null));
		// Cleared after building; only row 1's missing component is expected.
		noProduct.set("productid", null);
		assertEquals("第[1]行分录组件编码必填。", check(noProduct).getErr().toString());
		// On this bill the shared-master row 1 passes and only row 2, whose material is the
		// product itself, is flagged.
		assertEquals("第[2]行分录对应的组件编码等于产品编码。",
				err("om_mftstock", new DynamicObject("mpdm_transactout", "feedtype", "A"), otherVersion, product));
		// Row 1, change type A with a product number equal to its material, is expected to be
		// flagged; row 2, type B, and row 3, the product, are not.
		assertEquals("第[1]行分录对应的组件编码等于产品编码。", err("om_stockchange", new DynamicObject("mpdm_transactout", "feedtype", "A"),
				row("entrychangetype", "A", "productno", material(200L, 200L)),
				row("entrychangetype", "B", "productno", material(200L, 200L)), product));
	}

	@Test
	void promptsForDemandDatesOffTheWorkCalendar() {
		DynamicObject bill = bill("om_mftstock", null, row("demanddate", day(5)), row("demanddate", day(4)),
				row("demanddate", day(6)));
		// With the sequence field set to 2, demanddatefield is expected to take row 2's date, the
		// 4th.
		bill.set("seqfield", 2);
		// Rows 1 and 3 fall on the off days, the 5th and 6th; row 2's 4th is a workday.
		assertEquals("第1, 3行分录需求日期不在工作日内，是否继续？", check(bill).getConfirmstr().toString());
		assertEquals(day(4), bill.get("demanddatefield"));
	}

	@Test
	void demandDateDefaultsToPlanBeginIsCappedAtPlanEndAndSkipsComponentLists() {
		DynamicObject missing = row();
		DynamicObject late = row("demanddate", day(12));
		check(bill("om_mftstock", null, missing, late));
		assertEquals(day(3), missing.get("demanddate"));
		assertEquals(day(10), late.get("demanddate"));
		// The row's own order entry ends on the 4th, and that end, not the bill's 10th, caps the
		// 12th.
		DynamicObject ownOrder = row("demanddate", day(12), "entryorderentryid",
				new DynamicObject("om_orderentry", "planbegintime", day(3), "planendtime", day(4)));
		check(bill("om_stockchange", null, ownOrder));
		assertEquals(day(4), ownOrder.get("demanddate"));
		// A component list gets no prompt even for an off day.
		assertEquals("", check(bill("om_componentlist", null, row("demanddate", day(5)))).getConfirmstr().toString());
	}
}
