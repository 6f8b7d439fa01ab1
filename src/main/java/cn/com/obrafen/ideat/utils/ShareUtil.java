/*
 * Holds one mutable static IWXAPI handle, null until something assigns it.
 */
package cn.com.obrafen.ideat.utils;

import com.tencent.mm.sdk.openapi.IWXAPI;

public class ShareUtil {
	public static IWXAPI WX_API;
}
