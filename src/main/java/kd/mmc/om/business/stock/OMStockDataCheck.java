/*
 * Checks the rows of a stock entry grid in a form data model and builds two texts: a blocking
 * error message and a confirmation prompt. The constructor fixes the row count and a model, and
 * invoke walks rows 0 to rowcount-1 of the model passed to it, collecting 1-based row numbers for
 * each rule and turning every non-empty list into a localized sentence. Rows whose demand date is
 * not a working day go into the confirmation text, not the errors. getErr and getConfirmstr return
 * null until invoke has run, because both builders are created only inside it. The
 * replacement-ratio and component-equals-product helpers read the "stockentry" collection of the
 * constructor's model, and they scan every entry rather than rowcount rows.
 */
package kd.mmc.om.business.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.om.common.utils.OMDyObjUtil;

public class OMStockDataCheck {
	/**
	 * Bounds both per-row loops in invoke; the helper checks ignore it and use the size of the
	 * "stockentry" collection.
	 */
	private int rowcount;
	private IDataModel model;
	/**
	 * Rebuilt on every invoke call; an empty builder means no row failed any rule.
	 */
	private StringBuilder err;
	private StringBuilder confirmstr;

	public OMStockDataCheck(int rowcount, IDataModel model) {
		this.rowcount = rowcount;
		this.model = model;
	}

	public StringBuilder getErr() {
		return err;
	}

	public StringBuilder getConfirmstr() {
		return confirmstr;
	}

	// 校验单据
	public OMStockDataCheck invoke(IDataModel model) {

		// Each list holds 1-based row numbers (index + 1) of rows failing one rule; they are later
		// appended through List.toString, so a message shows them as, e.g., "[2, 5]".
		List<Integer> materialList = new ArrayList<Integer>();
		List<Integer> warehouseList = new ArrayList<Integer>();
		List<Integer> locationList = new ArrayList<Integer>();
		List<Integer> backflushtimeList = new ArrayList<Integer>();
		List<Integer> overissuecontrlList = new ArrayList<Integer>();
		List<Integer> demanddateList = new ArrayList<Integer>();
		List<Integer> outorgunitList = new ArrayList<Integer>();
		List<Integer> wastagerateList = new ArrayList<Integer>();
		List<Integer> supplierList = new ArrayList<Integer>();
		List<Integer> supplyorgList = new ArrayList<Integer>();
		List<Integer> isbackflushList = new ArrayList<Integer>();
		List<Integer> issuemodeList = new ArrayList<Integer>();
		List<Integer> replaceList = new ArrayList<Integer>();
		List<Integer> equalsMainList = new ArrayList<Integer>();

		String stockName = model.getDataEntityType().getName();
		// The replacement-plan ratio check runs only for entities outside the stock-change name
		// set; for stock-change forms replaceList stays empty.
		if (!(EntityNameUtils.getAllStockChangeName().contains(stockName))) {
			replaceList = getReplaceList();
		}
		// 事务类型
		DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
		String bizBomType = "";
		boolean checkMain = false;
		// checkMain is true for an mpdm_transactout type unless feedtype is "E", and for an
		// mpdm_transactproduct type unless stockmaterials is "B"; with no transaction type or any
		// other type, the product comparison is skipped.
		if (transactionType != null) {
			if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("feedtype");

				checkMain = !"E".equals(bizBomType);
			} else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
				bizBomType = transactionType.getString("stockmaterials");
				checkMain = !"B".equals(bizBomType);
			}
		}
		if (checkMain)
			equalsMainList = getEqualsMainList(model.getDataEntityType().getName());

		// Warehouse ids of all rows are gathered first so that one load query fetches id and
		// isopenlocation for every row, instead of one query per row.
		List<Object> wareHouseIdList = new ArrayList<Object>(16);
		for (int index = 0; index < rowcount; index++) {
			Object warehouse = model.getValue("warehouseid", index);
			Long wareHouseId = OMDyObjUtil.getDyObjId(warehouse);
			if (OMDyObjUtil.isNotEmptyId(wareHouseId)) {
				wareHouseIdList.add(wareHouseId);
			}
		}
		Map<Object, DynamicObject> wareHouseAndDynMap = new HashMap<Object, DynamicObject>(16);
		QFilter wareHouseFilter = new QFilter("id", "in", wareHouseIdList);
		DynamicObject[] warehouses = BusinessDataServiceHelper.load("bd_warehouse", "id,isopenlocation",
				new QFilter[] { wareHouseFilter });
		for (DynamicObject warehouse : warehouses) {
			// Keyed by the Long id, which matches the key produced by getDyObjId in the row loop
			// below.
			wareHouseAndDynMap.put(warehouse.getLong("id"), warehouse);
		}

		for (int index = 0; index < rowcount; index++) {
			// 行分录组件编码
			DynamicObject materialMft = (DynamicObject) model.getValue("materialid", index);
			if (materialMft == null) {
				materialList.add(index + 1);
			}
			// 倒冲
			String isbackflush = (String) model.getValue("isbackflush", index);
			// Backflush must be "A", "B" or "C"; null or any other value flags the row.
			if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
				isbackflushList.add(index + 1);
			}
			// 领料方式
			String issuemode = (String) model.getValue("issuemode", index);
			// 供货仓库
			Object warehouseObj = model.getValue("warehouseid", index);
			// A row with no warehouse, or with an id the load did not return, gets null here.
			DynamicObject warehouse = wareHouseAndDynMap.get(OMDyObjUtil.getDyObjId(warehouseObj));
			if (warehouse == null) {
				// A missing warehouse is an error only when backflush is "B" and issue mode is "A"
				// or "B"; the same A-or-B issue-mode guard recurs in most later checks, so rows
				// with mode "C" skip them.
				if ("B".equals(isbackflush) && (("A".equals(issuemode)) || ("B".equals(issuemode)))) {
					warehouseList.add(index + 1);
				}
			}

			// 倒冲时机
			if (("B".equals(isbackflush) && (("A".equals(issuemode)) || "B".equals(issuemode)))) {
				String backflushtime = (String) model.getValue("backflushtime", index);
				if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
					backflushtimeList.add(index + 1);
				}
			}
			// 超发控制
			String overissuecontrl = (String) model.getValue("overissuecontrl", index);
			if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)
					&& (("A".equals(issuemode)) || ("B".equals(issuemode)))) {
				overissuecontrlList.add(index + 1);
			}
			// 启用仓位管理
			if (warehouse != null && (("A".equals(issuemode)) || ("B".equals(issuemode)))) {
				Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
				// A storage location is required only when backflush is "B" and the loaded
				// warehouse has isopenlocation set.
				if ("B".equals(isbackflush) && isopenlocation) {
					if (model.getValue("location", index) == null) {
						locationList.add(index + 1);
					}
				}
			}
			// 备料调拨
			Boolean isstockallot = (Boolean) model.getValue("isstockallot", index);
			// The transfer-out organization check applies only to the om_mftstock entity and only
			// to rows with isstockallot set.
			if ((isstockallot) && StringUtils.equals("om_mftstock", stockName)) {
				Object outorg = model.getValue("outorgunitid", index);
				if (outorg == null && (("A".equals(issuemode)) || ("B".equals(issuemode)))) {
					outorgunitList.add(index + 1);
				}
			}
			// 损耗计算公式必录
			DynamicObject tran = (DynamicObject) model.getValue("transactiontypeid");
			// The transaction type is a header value, so considerLoss is the same for every row;
			// when it is set, each row needs wastage formula "A" or "B".
			boolean considerLoss = tran != null && tran.getBoolean("isconsiderloss");
			if (considerLoss) {
				String wastagerate = (String) model.getValue("wastagerateformula", index);
				if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
					wastagerateList.add(index + 1);
				}
			}
			// 分录货主必录
			String supplyfield = (String) model.getValue("supplymode", index);
			DynamicObject supply = (DynamicObject) model.getValue("supplierid", index);
			// A supplier is required only when the row's supplymode holds "bos_org".
			if ("bos_org".equals(supplyfield) && supply == null && (("A".equals(issuemode)) || ("B".equals(issuemode)))) {
				supplierList.add(index + 1);
			}

			// 供货组织
			DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid", index);
			if (supplyorg == null && (("A".equals(issuemode)) || ("B".equals(issuemode)))) {
				supplyorgList.add(index + 1);
			}
			// 领料方式
			if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
				issuemodeList.add(index + 1);
			}

			// 需求日期
			Date demanddate = (Date) model.getValue("demanddate", index);

			// 订单分录
			DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
			// Demand-date handling is skipped for om_componentlist and om_xxcomponentlist;
			// stock-change entities take the order entry per row from entryorderentryid, other
			// entities from the header orderentryid.
			if (!StringUtils.equals(model.getDataEntityType().getName(), "om_componentlist")
					&& !StringUtils.equals(model.getDataEntityType().getName(), "om_xxcomponentlist")) {
				if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName()))
					orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
				else
					orderdym = (DynamicObject) model.getValue("orderentryid");
				if (orderdym != null) {
					Date planendtime = orderdym.getDate("planendtime");
					Date planbegintime = orderdym.getDate("planbegintime");
					// An empty demand date defaults to the order's planned begin time and is then
					// clamped to the planned end time; e.g. a demand date two days after
					// planendtime becomes planendtime.
					if (demanddate == null) {
						demanddate = planbegintime;

					}
					if (demanddate.after(planendtime)) {
						demanddate = planendtime;
					}
					// 需求日期非工作日提醒
					DynamicObject org = (DynamicObject) model.getValue("org");
					// When the date returned for the header org differs from the demand date, the
					// row is queued for the confirmation prompt; both branches write the adjusted
					// date back to the row, but only a matching date also refreshes the header
					// display field.
					Date workDate = CalendarUtils.getRecentleWorkDate(org, demanddate);
					if (!demanddate.equals(workDate)) {
						model.setValue("demanddate", demanddate, index);
						demanddateList.add(index + 1);
					} else {
						model.setValue("demanddate", demanddate, index);
						updateDemandDateView(model);
					}
				}
			}
		}
		// Messages are appended in a fixed order, product match first and issue mode last, each as
		// a prefix, the bracketed row list and a rule-specific suffix.
		err = new StringBuilder();
		if (!equalsMainList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(equalsMainList);
			err.append(ResManager.loadKDString("行分录对应的组件编码等于产品编码。", "OMStockDataCheck_1", "mmc-pom-business", new Object[0]));
		}
		if (!replaceList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(replaceList);
			err.append(ResManager.loadKDString("行分录对应的替代方案使用比例之和不等于100%。", "OMStockDataCheck_2", "mmc-pom-business",
					new Object[0]));
		}
		if (!materialList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(materialList);
			err.append(ResManager.loadKDString("行分录组件编码必填。", "OMStockDataCheck_3", "mmc-pom-business", new Object[0]));
		}
		if (!warehouseList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(warehouseList);
			err.append(ResManager.loadKDString("行分录倒冲为‘始终倒冲’,供货仓库必填。", "OMStockDataCheck_4", "mmc-pom-business",
					new Object[0]));
		}
		if (!locationList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(locationList);
			err.append(ResManager.loadKDString("行分录倒冲为‘始终倒冲’且供货仓库启用了仓位管理,供货仓位必填。", "OMStockDataCheck_5",
					"mmc-pom-business", new Object[0]));

		}
		if (!backflushtimeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(backflushtimeList);
			err.append(ResManager.loadKDString("行分录倒冲为‘始终倒冲’,倒冲时机必填。", "OMStockDataCheck_6", "mmc-pom-business"));
		}
		if (!overissuecontrlList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(overissuecontrlList);
			err.append(ResManager.loadKDString("行分录超发控制必填。", "OMStockDataCheck_7", "mmc-pom-business"));
		}
		if (!outorgunitList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(outorgunitList);
			err.append(ResManager.loadKDString("行分录物料启用备料调拨,调出组织必填。", "OMStockDataCheck_8", "mmc-pom-business"));
		}
		if (!wastagerateList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(wastagerateList);
			err.append(ResManager.loadKDString("行分录损耗计算公式必填。", "OMStockDataCheck_9", "mmc-pom-business"));
		}
		if (!supplierList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(supplierList);
			err.append(ResManager.loadKDString("行分录货主类型为业务单元，货主必填。", "OMStockDataCheck_10", "mmc-pom-business",
					new Object[0]));
		}
		if (!supplyorgList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(supplyorgList);
			err.append(ResManager.loadKDString("行分录供货库存组织必填。", "OMStockDataCheck_11", "mmc-pom-business", new Object[0]));
		}
		if (!isbackflushList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(isbackflushList);
			err.append(ResManager.loadKDString("行分录倒冲必填。", "OMStockDataCheck_12", "mmc-pom-business"));
		}
		if (!issuemodeList.isEmpty()) {
			err.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			err.append(issuemodeList);
			err.append(ResManager.loadKDString("行分录领送料方式必填。", "OMStockDataCheck_13", "mmc-pom-business"));
		}

		confirmstr = new StringBuilder();
		if (!demanddateList.isEmpty()) {
			confirmstr.append(ResManager.loadKDString("第", "OMStockDataCheck_0", "mmc-pom-business", new Object[0]));
			// The brackets are stripped here, so [3, 7] shows as "3, 7", whereas the error lists
			// keep theirs.
			confirmstr.append(StringUtils.strip(demanddateList.toString(), "[]"));
			confirmstr.append(ResManager.loadKDString("行分录需求日期不在工作日内，是否继续？", "OMStockDataCheck_14",
					"mmc-pom-business", new Object[0]));
		}
		return this;

	}

	/**
	 * Treats the header seqfield as a 1-based row number and copies that row's demand date into
	 * the header field demanddatefield; nothing happens when seqfield is null.
	 */
	private void updateDemandDateView(IDataModel model) {
		Object seqf = model.getValue("seqfield");
		if (seqf != null) {
			int seq = (int) seqf;
			Date demand = (Date) model.getValue("demanddate", seq - 1);
			model.setValue("demanddatefield", demand);
		}
	}

	/**
	 * Returns the 1-based main-material row of each replacement plan whose ratios do not sum to
	 * exactly 100. The first pass collects distinct plan ids as primary-key strings in first-seen
	 * order; the second pass sums, per plan, the useratio of main rows (pid "0" with
	 * ismainreplace) and of child rows (pid not "0").
	 */
	private List<Integer> getReplaceList() {
		List<Integer> replaceList = new ArrayList<Integer>();
		List<String> replaceIdList = new ArrayList<String>();
		DynamicObjectCollection entryEntity = model.getEntryEntity("stockentry");

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entry = entryEntity.get(i);
			DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
			if (replacePlan != null) {
				boolean isUsed = false;
				for (int j = 0; j < replaceIdList.size(); j++) {
					if (replaceIdList.get(j).equals(replacePlan.getPkValue().toString())) {
						isUsed = true;
					}
				}
				if (!isUsed) {
					replaceIdList.add(replacePlan.getPkValue().toString());
				}

			}
		}

		for (int m = 0; m < replaceIdList.size(); m++) {
			int parentIndex = -1;
			List<Integer> childList = new ArrayList<Integer>(16);
			BigDecimal groupUseratio = BigDecimal.ZERO;
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
				if (replacePlan != null) {
					// 主料使用比例
					if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m))
							&& "0".equals(entry.getString("pid")) && entry.getBoolean("ismainreplace")) {
						parentIndex = i;
						groupUseratio = groupUseratio.add(entry.getBigDecimal("useratio"));
					}
					// 子项组内使用比例之和
					if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m))
							&& !"0".equals(entry.getString("pid"))) {
						boolean isUsed = false;
						// Only the first child row seen for each priority adds its ratio, so rows
						// sharing a priority count once.
						Integer childPriority = entry.getInt("priority");
						for (int j = 0; j < childList.size(); j++) {
							if (childPriority.equals(childList.get(j))) {
								isUsed = true;
							}
						}
						if (!isUsed) {
							groupUseratio = groupUseratio.add(entry.getBigDecimal("useratio"));
							childList.add(childPriority);
						}

					}
				}
			}
			// compareTo ignores scale, so 100.00 passes. Example: main 60, a priority-1 child at
			// 40 and a second priority-1 child at 40 give 60 + 40 = 100 and pass; an added
			// priority-2 child at 10 makes 110 and reports the main row. A plan with no main row
			// is never reported, and with several main rows the last one is reported.
			if (groupUseratio.compareTo(new BigDecimal(100)) != 0 && parentIndex != -1) {
				replaceList.add(parentIndex + 1);
			}

		}

		return replaceList;
	}

	/**
	 * Returns 1-based rows whose component is the same record as the product, compared through
	 * primary-key strings in three ways chosen by entity name.
	 */
	private List<Integer> getEqualsMainList(String entityName) {
		List<Integer> equalsMainList = new ArrayList<Integer>();
		DynamicObjectCollection entryEntity = this.model.getEntryEntity("stockentry");
		if ((EntityNameUtils.getAllStockChangeName().contains(entityName))) {
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject entry = entryEntity.get(i);
				String changeType = entry.getString("entrychangetype");
				// For stock-change entities, only rows with entrychangetype "A" are compared, each
				// against the product held on that same row in productno.
				if ("A".equals(changeType)) {
					String productId = "";
					DynamicObject productDym = entry.getDynamicObject("productno");
					if (productDym != null) {
						productId = productDym.getPkValue().toString();
					}
					DynamicObject material = entry.getDynamicObject("materialid");
					String materialId = "";
					if (material != null) {
						materialId = material.getPkValue().toString();
					}
					// A row without a material is skipped, even when no product is set either.
					if (!materialId.isEmpty() && productId.equals(materialId)) {
						equalsMainList.add(i + 1);
					}
				}
			}
		} else {
			// om_componentlist compares the masterid records of the header product and of each row
			// material instead of the objects themselves.
			if (entityName.equals("om_componentlist")) {
				String productId = "";
				DynamicObject productDym = (DynamicObject) this.model.getValue("productid");
				if (productDym != null)
					productId = productDym.getDynamicObject("masterid").getPkValue().toString();
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = entryEntity.get(i);
					DynamicObject material = entry.getDynamicObject("materialid");
					String materialId = "";
					if (material != null)
						materialId = material.getDynamicObject("masterid").getPkValue().toString();
					if (!materialId.isEmpty() && productId.equals(materialId)) {
						equalsMainList.add(i + 1);
					}
				}
			} else {
				// Every other entity compares the header product's key directly with each row
				// material's key.
				String productId = "";
				DynamicObject productDym = (DynamicObject) this.model.getValue("productid");
				if (productDym != null)
					productId = productDym.getPkValue().toString();
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject entry = entryEntity.get(i);
					DynamicObject material = entry.getDynamicObject("materialid");
					String materialId = "";
					if (material != null)
						materialId = material.getPkValue().toString();
					if (!materialId.isEmpty() && productId.equals(materialId)) {
						equalsMainList.add(i + 1);
					}
				}
			}
		}

		return equalsMainList;
	}

}
