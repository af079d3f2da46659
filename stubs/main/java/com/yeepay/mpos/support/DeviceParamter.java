/*
 * Stand-in for the outside yeepay mpos support library: only the members this SDK calls.
 */
package com.yeepay.mpos.support;

public enum DeviceParamter {
	DeviceParamTrmnlNo, DeviceParamMerchNo, DeviceParamBatchNo, DeviceParamFlowNo, DeviceParamSignFlag,
	DeviceParamSettleFlag, DeviceParamParamterVersion, DeviceParamParamterTaskId, DeviceParamSoftVersion,
	DeviceParamSoftTaskId, DeviceParamMerchNm, DeviceParamDebitTotalAmount, DeviceParamDebitTotalCount,
	DeviceParamCreditTotalAmount, DeviceParamCreditTotalCount, DeviceParamSignedDate,
	DeviceParamLastOrderPrintStatus, DeviceParamMerchCode, DeviceParamPosYear, DeviceParamUpadteUrl,
	DeviceParamPosDate, DeviceParamUnconfirmRecord, DeviceParamTmsFlag, DeviceParamPosSN
}
