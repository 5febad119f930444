package kd.mmc.om.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OMDyObjUtil {
	/**
	 * The id as a Long: a DynamicObject's pk value, a number's long value, and 0 for null.
	 */
	public static Long getDyObjId(Object obj) {
		if (obj instanceof DynamicObject) {
			obj = ((DynamicObject) obj).getPkValue();
		}
		return obj instanceof Number ? ((Number) obj).longValue() : 0L;
	}

	public static boolean isNotEmptyId(Long id) {
		return id != null && id != 0L;
	}
}
