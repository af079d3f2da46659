package com.mf.mpos.pub;

/**
 * Values exchanged with the reader. Each goes on the wire as one byte holding its ordinal, so the
 * order of every enum is part of the protocol.
 */
public class CommEnum {

	public enum CONNECTMODE {
		BLUETOOTH, AUDIO
	}

	/**
	 * The reply status "00".."05" indexes this enum.
	 */
	public enum COMMRET {
		NOERROR, TIMEOUT, CANCEL, CONNFAIL, CONNDISCONNECT, OTHERERR;

		public String toDisplayName() {
			if (this == NOERROR) return "成功";
			else if (this == TIMEOUT) return "通讯超时";
			else if (this == CANCEL) return "用户取消";
			else if (this == CONNFAIL) return "设备连接失败";
			else if (this == CONNDISCONNECT) return "设备未连接";
			else
				return "其他错误";
		}
	}

	public enum SWIPECARDTYPE {
		MAGCARD, ICCARD, USERCACEL, TIMEOVER, CHECKERR, FORCEIC;

		public String toDisplayName() {
			if (this == MAGCARD) return "磁条卡";
			else if (this == ICCARD) return "IC卡";
			else if (this == USERCACEL) return "用户取消";
			else if (this == TIMEOVER) return "用卡超时";
			else if (this == CHECKERR) return "刷卡失败";
			else
				return "强制IC卡";
		}
	}

	public enum OPENCARDTYPE {
		COMBINED
	}

	/**
	 * COMBINED returns the tracks encrypted, COMBINED_N in plain text.
	 */
	public enum READCARDTRACK {
		COMBINED, COMBINED_N
	}

	public enum PANMASK {
		NOMASK, MASK
	}

	public enum TRANSTYPE {
		FUNC_BALANCE, FUNC_SALE, FUNC_PREAUTH, FUNC_AUTHSALE, FUNC_REFUND, FUNC_VOID_SALE, FUNC_VOID_PREAUTH,
		FUNC_VOID_AUTHSALE, FUNC_VOID_REFUND
	}

	public enum ECASHPERMIT {
		FORBIT
	}

	public enum EMVEXECTYPE {
		FULL
	}

	public enum FORCEONLINE {
		YES
	}

	public enum STARTEMVRESULT {
		SUCC, ONLINE, ACCEPT, REJECT, FAIL, FALLBACK
	}

	public enum EMVDEALONLINERSP {
		SUCC, FAIL
	}

	public enum ICAIDACTION {
		ADD, CLEAR
	}

	public enum ICPUBLICKEYACTION {
		ADD, CLEAR
	}

	public enum KEYINDEX {
		INDEX0
	}

	/**
	 * EBC: the data, zero-padded to 8-byte blocks, is XORed into one block, which is encrypted
	 * under the MAC key.
	 */
	public enum MACALG {
		EBC
	}

	/**
	 * KEK_FIXED: the main key arrives encrypted under the reader's fixed key-encryption key.
	 */
	public enum MAINKEYENCRYPT {
		KEK_FIXED
	}

	public enum MAINKEYTYPE {
		DOUBLE
	}

	public enum WORKKEYTYPE {
		SIGNALE
	}

	public enum POSKEYTYPE {
	}

	/**
	 * INITED once a main key has been loaded.
	 */
	public enum POSSTATUS {
		UNINIT, INITED
	}

	public enum UPDATERESCODE {
		SUCC, FAIL;

		public String toDisplayName() {
			if (this == SUCC) return "成功";
			else
				return "失败";
		}
	}

	public enum UPDATESTATUS {
		UPDATING, END;

		public String toDisplayName() {
			if (this == UPDATING) return "升级中";
			else
				return "结束";
		}
	}
}
