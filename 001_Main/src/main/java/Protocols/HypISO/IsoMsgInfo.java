/*
 * Builds human-readable text for an IsoMsg. getMessageName maps the message type and processing
 * type to a name, and getBitmap lists which of the first 64 fields are present.
 * getAnnotatedListing combines both with a hex dump and one labelled line per decoded field. All
 * methods are static, hold no state and read the message only through its getters.
 */
package Protocols.HypISO;

import Main.Classes.Util.Convert;

import Protocols.BasementISO.Track2;

public class IsoMsgInfo
{
	/**
	 * Picks a name from the message type, refined by the processing type and, for types 320 and
	 * 500, by whether field 63 is present. Returns null for a null message. For types 500, 510 and
	 * 800, an unmatched processing type returns null at once. Other unmatched combinations get
	 * either an "unknown ... type (n)" name or the generic text at the end.
	 */
	public static String getMessageName(IsoMsg msg)
	{
		if (msg == null)
		{
			return null;
		}

		String name = null;

		int type = msg.getMessageType();
		int procType = msg.getProcessingType();
		byte[] field63 = msg.getDataField(63);

		switch (type)
		{
			// auth request
			case 100:
				switch (procType)
				{
					case 0:
						{
							name = "authorization request";
							break;
						}
						case 30:
							{
								name = "preauthorization request";
								break;
							}
						default:
							name = "unknown authorization request type (" + procType + ")";
							break;
				}
				break;

				// auth response
			case 110:
				switch (procType)
				{
					case 0:
						{
							name = "authorization response";
							break;
						}
						case 30:
							{
								name = "preauthorization response";
								break;
							}
						default:
							name = "unknown authorization response type (" + procType + ")";
							break;
				}
				break;

				// sale request
			case 200:
				switch (procType)
				{
					case 0:
						{
							name = "sale request";
							break;
						}
						case 2:
							{
								name = "void request";
								break;
							}
							case 20:
								{
									name = "refund request";
									break;
								}
							default:
								name = "unknown sale request type (" + procType + ")";
								break;
				}
				break;

				// sale response
			case 210:
				switch (procType)
				{
					case 0:
						{
							name = "sale response";
							break;
						}
						case 2:
							{
								name = "void response";
								break;
							}
							case 20:
								{
									name = "refund response";
									break;
								}
							default:
								name = "unknown sale response type (" + procType + ")";
								break;
				}
				break;

				// sale completion request
			case 220:
				switch (procType)
				{
					case 0:
						{
							name = "sale completion request";
							break;
						}
						default:
							name = "unknown sale completion request type (" + procType + ")";
							break;
				}
				break;

				// sale completion response
			case 230:
				switch (procType)
				{
					case 0:
						{
							name = "sale completion response";
							break;
						}
						default:
							name = "unknown sale completion response type (" + procType + ")";
							break;
				}
				break;

				// batch upload request
			case 320:
				// Here a missing field 63 means the plain batch upload; for type 500 the test runs
				// the other way round.
				if(field63 == null)
					name = "batch upload request";
				else
					name = "erc batch upload request";
				break;

				// batch upload response
			case 330:
				name = "batch upload response";
				break;

				// reversal request
			case 400:
				name = "reversal request";
				break;

				// reversal response
			case 410:
				name = "reversal response";
				break;

				// settlement request
			case 500:
			{
				switch (procType)
				{
					// 0x5c is 92 and 0x60 is 96 in decimal. For example type 500 with processing
					// type 0x60 and no field 63 gives "erc settlement trailer request".
					case 0x5c:
						if(field63 == null)
							name = "erc settlement request";
						else
							name = "settlement request";
						break;
					case 0x60:
						if(field63 == null)
							name = "erc settlement trailer request";
						else
							name = "settlement trailer request";

						break;

					default:
						// unknown settlement request types have no name
						return name;
				}
				break;
			}
				// settlement response
			case 510:
			{
				switch (procType)
				{
					case 0x5c:
						name = "settlement response";
						break;
					case 0x60:
						name = "settlement trailer response";
						break;

					default:
						// As with type 500, this returns null instead of the generic fallback
						// name.
						return name;
				}
				break;
			}
				// status, logon, initialization
			case 800:
			{
				switch (procType)
				{
					case 91:
						name = "statistics";
						break;
					case 92:
						name = "logon";
						break;
					case 93:
						name = "initialization T7";
						break;

					case 99:
						name = "test transaction";
						break;

					default:
						return name;
				}
				break;
			}
				// status response, logon response, initialization response
			case 810:
			{
				switch (procType)
				{
					case 91:
						name = "statistics response";
						break;
					case 92:
						name = "logon response";
						break;
					case 93:
						name = "initialization T7 response";
						break;
					case 99:
						name = "test transaction response";
						break;

					// Unlike types 500, 510 and 800, an unmatched 810 processing type falls
					// through to the generic name below.
					default:
				}
				break;
			}


			default:
				break;
		}

		if (name == null)
		{
			// Reached for unlisted message types and for 810 with an unmatched processing type;
			// for example type 600 with processing type 5 gives "unknown msg type: 600,   proc
			// code: 5".
			name = "unknown msg type: " + type + ",   proc code: " + procType;
		}

		return name;
	}

	/**
	 * Appends the bitmap in hex, then one line for each set bit naming its field. Only the first
	 * eight bytes are examined, so the bitmap must hold at least eight bytes, and fields above 64
	 * are never listed.
	 */
	public static String getBitmap(IsoMsg msg)
	{
		StringBuffer string = new StringBuffer();

		// Entry k describes field k+1; the hex comments give the index k, not the field number.
		String[] fields =
		{
				"secondary bit map",         // 0x00
				"pan",                       // 0x01
				"processing code",           // 0x02
				"transaction amount",        // 0x03
				"unused 5",                  // 0x04
				"unused 6",                  // 0x05
				"unused 7",                  // 0x06
				"unused 8",                  // 0x07
				"unused 9",                  // 0x08
				"unused 10",                 // 0x09
				"stan",                      // 0x0a
				"local transaction time",    // 0x0b
				"local transaction date",    // 0x0c
				"exiration date",            // 0x0d
				"settlement date",           // 0x0e
				"unused 16",                 // 0x0f
				"unused 17",                 // 0x10
				"unused 18",                 // 0x11
				"unused 19",                 // 0x12
				"unused 20",                 // 0x13
				"unused 21",                 // 0x14
				"pos entry mode",            // 0x15
				"unused 23",                 // 0x16
				"nii",                       // 0x17
				"pos condition code",        // 0x18
				"unused 26",                 // 0x19
				"unused 27",                 // 0x1a
				"unused 28",                 // 0x1b
				"unused 29",                 // 0x1c
				"unused 30",                 // 0x1d
				"unused 31",                 // 0x1e
				"unused 32",                 // 0x1f
				"unused 33",                 // 0x20
				"unused 34",                 // 0x21
				"track2 data",               // 0x22
				"unused 36",                 // 0x23
				"rrn",                       // 0x24
				"authorizer id",             // 0x25
				"response code",             // 0x26
				"unused 40",                 // 0x27
				"terminal id",               // 0x28
				"card acquirer id",          // 0x29
				"card acquirer name",        // 0x2a
				"unused 44",                 // 0x2b
				"track1 data",               // 0x2c
				"unused 46",                 // 0x2d
				"unused 47",                 // 0x2e
				"additional data",           // 0x2f
				"unused 49",                 // 0x30
				"unused 50",                 // 0x31
				"unused 51",                 // 0x32
				"pin data",                  // 0x33
				"security control info",     // 0x34
				"additional amounts",        // 0x35
				"unused 55",                 // 0x36
				"unused 56",                 // 0x37
				"unused 57",                 // 0x38
				"unused 58",                 // 0x39
				"unused 59",                 // 0x3a
				"field 60",                  // 0x3b
				"field 61",                  // 0x3c
				"field 62",                  // 0x3d
				"field 63",                  // 0x3e
				"msg authorization code"     // 0x3f
		};

		// Masks run from the most to the least significant bit, so bit j of byte i maps to field
		// i*8+j+1.
		byte[] mask = { (byte)0x80, (byte)0x40, (byte)0x20, (byte)0x10, (byte)0x08, (byte)0x04, (byte)0x02, (byte)0x01 };

		byte[] bitmap = msg.getBitMap();

		string.append(Convert.toHexString(bitmap, false));

		for (int i = 0; i < 8; ++i)
		{
			for (int j = 0; j < 8; ++j)
			{
				if ((bitmap[i] & mask[j]) != 0)
				{
					// For example bitmap[0] = 0x70 matches masks 0x40, 0x20 and 0x10 (j = 1, 2,
					// 3), giving fields 2, 3 and 4: pan, processing code and transaction amount.
					int k = i * 8 + j;

					// Pads one-digit field numbers with a zero so the lines align, as in "   bit
					// 02 - pan".
					if (k + 1 < 10)
					{
						string.append("   bit 0" + (k + 1));
					}
					else
					{
						string.append("   bit " + (k + 1));
					}

					string.append (" - " + fields[k] + "\n");
				}
			}
		}

		return string.toString();
	}

	/**
	 * Produces the full dump: the raw data's size and hex, the name and bitmap from the methods
	 * above, then one labelled line per field. Getters signal an absent field with null or -1, and
	 * both print as "null". Unlike getMessageName, this method does not handle a null msg and
	 * fails on its first call.
	 */
	public static String getAnnotatedListing(IsoMsg msg)
	{
		StringBuffer string = new StringBuffer();

		Track2 track2 = null;
		String s;
		int n;
		long l;

		String nul = "null";

		string.append ("msg is " + msg.getData().length + " bytes\n");
		string.append(Convert.toHexString(msg.getData(), false));

		string.append("message type......: " + msg.getMessageType() + " - " + IsoMsgInfo.getMessageName(msg) + "\n");
		string.append("bitmap............: " + IsoMsgInfo.getBitmap(msg));
		string.append("pan...............: "); if ((s = msg.getPanField()) == null) string.append("null"); else string.append(s); string.append("\n");
		// The processing code is split into type, account and flow parts only when the raw code is
		// present.
		string.append("processing code...: "); if (msg.getProcessingCode() == null) string.append("null"); else { string.append("type: " + msg.getProcessingType() + ",  "); string.append("acct: " + msg.getAccountCode() + ",  "); string.append("flow: " + msg.getFlowControl()); } string.append("\n");
		string.append("transaction amount: "); if ((l = msg.getTransactionAmount()) == -1L) string.append("null"); else { string.append(l); } string.append("\n");
		string.append("stan..............: "); if ((n = msg.getStan()) == -1)string.append("null"); else { string.append(n); } string.append("\n");
		string.append("transmission time.: "); if ((s = msg.getTransactionTime()) == null) string.append("null"); else string.append(s); string.append("\n");
		string.append("transmission date.: "); if ((s = msg.getTransactionDate()) == null) string.append("null"); else string.append(s); string.append("\n");
		string.append("expiration date...: "); if ((s = msg.getExpirationDateField()) == null) string.append("null"); else string.append(s); string.append("\n");
		// An entry mode of -1 means the field is absent; otherwise the pin capability is printed
		// after it.
		string.append("pos data code.....: "); if ((n = msg.getEntryMode()) == -1) string.append("null"); else { string.append("entry mode: " + n + ",  "); string.append("pin ability: " + msg.getPinCapability()); } string.append("\n");
		string.append("nii...............: "); if ((n = msg.getNii()) == -1) string.append(nul); else string.append(n); string.append("\n");
		string.append("pos condition.....: "); if ((n = msg.getPosConditionCode()) == -1) string.append(nul); else { string.append(n); } string.append("\n");
		// Track 2 goes on its own line, rendered by the Track2 object's toString.
		string.append("track 2...........: "); if ((track2 = msg.getTrack2()) == null) string.append("null"); else string.append("\n" + track2); string.append("\n");
		string.append("rrn...............: "); if ((s = msg.getRrn()) == null) string.append(nul); else string.append(s); string.append("\n");
		string.append("authorizer id rspn: "); if ((s = msg.getAuthCode()) == null) string.append(nul); else string.append(s); string.append("\n");
		string.append("response code.....: "); if ((s = msg.getResponseCode()) == null) string.append(nul); else { string.append(s); } string.append("\n");
		string.append("terminal id.......: "); if ((s = msg.getTerminalId()) == null) string.append(nul); else string.append(s); string.append("\n");
		string.append("card acquirer id .: "); if ((s = msg.getCardAcceptorId()) == null) string.append(nul); else string.append(s); string.append("\n");
		string.append("card acquirer name: "); if ((s = msg.getCardAcceptorName()) == null) string.append(nul); else string.append(s); string.append("\n");
		string.append("pin data..........: "); if ((s = msg.getHexPinData()) == null) string.append(nul); else string.append(s); string.append("\n");
		string.append("security ctrl info: "); if ((l = msg.getSecurityCtrlInfo()) == -1L) string.append(nul); else string.append(l); string.append("\n");
		string.append("additional amounts: "); if ((l = msg.getAdditionalAmounts()) == -1L) string.append("null"); else string.append(l); string.append("\n");

		// Ends the listing with a blank line after the last field.
		string.append("\n\n");

		return string.toString();
	}
}
