/*
 * Declares the operations for loading a binary terminal parameter file and then reading back
 * acquirer network settings, card acceptor IDs, key material, the currency symbol and a PAN range
 * check.
 */
package Initialisation;

public interface iterminalInit {
	public void ParseDataFile(String fileLocation) throws Exception;
	
	public boolean CardRangeCheck(String pan);
	
	public byte[] GetCryptKey();
	
	public int GetMasterKeyIndex();
	
	public String GetPrimaryIP();
	
	public String GetSecondaryIP();
	
	public String GetPort();
	
	public String GetSettlementPrimaryIP();
	
	public String GetSettlementSecondaryIP();
	
	public String GetNII();
	
	public String GetAcquireName();
	
	public Integer GetAcquireID();
	
	public String CardAcceptorTerminalID();
	
	public String CardAcceptorMerchantID();
	
	public String getCurrency();
}
