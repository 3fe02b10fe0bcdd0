/*
 * Declares numeric table identifiers and the contract a table object meets: it reports its
 * identifier, produces its bytes and fills itself from bytes. iIsoMsg.setField63 has an overload
 * that accepts a Table, so an implementation is one way to supply the contents of field 63. The
 * constants are plain ints with no behaviour attached, so a caller compares the result of
 * getTableId against them.
 */
package Protocols.HypISO;

/**
 * Fields declared in an interface are implicitly public, static and final, so every implementing
 * class inherits these names and can use them unqualified.
 */
public interface Table 
{
    /**
     * Zero stands for an unrecognised table, and no other constant here uses it.
     */
    public static final int UNKNOWN                                          = 0x00;

    /**
     * Values rise strictly from here to 0x49 and no two constants share a value, so a switch over
     * them has no duplicate labels. The codes 0x07 to 0x09, 0x0D, 0x11 to 0x13 and 0x2E are left
     * unassigned.
     */
    public static final int RECONCILIATION_REQUEST_TOTALS                = 0x01;
    public static final int TERMINAL_STATISTICS                          = 0x02;
    public static final int CHECK_DATA_DRIVERS_LICENSE                   = 0x03;
    public static final int CHECK_DATA_MICR_NUMBER                       = 0x04;
    public static final int CHECK_DATA_ACCOUNT_NUMBER                    = 0x05;
    public static final int CHECK_DATA_FULL_MICR_NUMBER                  = 0x06;
    public static final int CASHIER_DATA                                 = 0x0A;
    public static final int LOGGING_DETAILS                              = 0x0B;
    public static final int DRIVER_NUMBER                                = 0x0C;
    public static final int LODGING_FOLIO_NUMBER                         = 0x0E;
    public static final int LEVEL_II_COMMERCIAL_CARD_INDICATOR           = 0x0F;
    public static final int CVV2_DATA                                    = 0x10;

    public static final int PAYMENT_SERVICES_2000                        = 0x14;
    public static final int PS2000_TERMINAL_GENERATED_DATA               = 0x15;
    public static final int ALTERNATE_HOST_RESPONSE                      = 0x16;
    public static final int FLEET_CARD_DATA                              = 0x17;
    public static final int GECC_DATA                                    = 0x18;
    public static final int NATIONAL_CARD_OPTIONAL_PROMPT_1              = 0x19;
    public static final int NATIONAL_CARD_OPTIONAL_PROMPT_2              = 0x1A;
    public static final int NATIONAL_CARD_DRIVERS_LICENSE                = 0x1B;
    /**
     * This id is separate from RECONCILIATION_REQUEST_TOTALS: 0x1C is 28, against 1 for the other,
     * so the two are not interchangeable.
     */
    public static final int RECONCILLIATION_TOTALS                       = 0x1C;
    public static final int ADDITIONAL_HOST_PRINT_DATA                   = 0x1D;
    public static final int CPS_2000_DATA                                = 0x1E;
    public static final int HOST_REFERENCE_DATA                          = 0x1F;
    /**
     * Request also declares SIGNATURE_DATA, as 0x1771 rather than 0x20, so code that uses both
     * types must qualify the name with Table or Request to get the intended value.
     */
    public static final int SIGNATURE_DATA                               = 0x20;
    public static final int DUKPT_KET_SERIAL_NUMBER                      = 0x21;
    public static final int UPDATE_DUKPT_INITIAL_KEY                     = 0x22;
    public static final int ADDITIONAL_PROMPT_DATA                       = 0x23;
    public static final int AUTO_CHECK_VERIFICATION_DATA                 = 0x24;
    public static final int BATCH_NUMBER                                 = 0x25;
    public static final int TIP_AMOUNT                                   = 0x26;
    public static final int TAX_AMOUNT_1                                 = 0x27;
    public static final int TAX_AMOUNT_2                                 = 0x28;
    public static final int CASH_BACK_AMOUNT                             = 0x29;
    public static final int SCHEDULE_COMMAND                             = 0x2A;
    public static final int RECEIPT_FACSIMILE_DATA                       = 0x2B;
    public static final int SURCHARGE_AMOUNT                             = 0x2C;
    public static final int PAYMENT_PLAN                                 = 0x2D;

    /**
     * 0x2E is skipped, so the value after PAYMENT_PLAN at 0x2D is 0x2F.
     */
    public static final int EBT_TERMINAL_DATA                            = 0x2F;
    public static final int EBT_RESPONSE_DATA                            = 0x30;
    public static final int TERMINAL_STATUS                              = 0x31;
    public static final int EXTENDED_PRODUCT_CODES                       = 0x32;
    public static final int FREQUENCY_DATA_RESPONSE                      = 0x33;
    public static final int FREQUENCY_DATA_REQUEST                       = 0x34;
    public static final int MISCELLANEOUS_AMOUNT                         = 0x35;
    public static final int ADDRESS_VERIFICATION_DATA                    = 0x36;
    public static final int AVS_RESPONSE                                 = 0x37;
    public static final int PAYMENT_PLAN_PRE_DATED_TRANSACTION_DATA      = 0x38;
    public static final int ORIGINAL_TRANSACTION_DATE                    = 0x39;
    public static final int MICR_NUMBER                                  = 0x3A;
    public static final int TRANSIT_BANK_NUMBER                          = 0x3B;
    public static final int ACCOUNT_NUMBER                               = 0x3C;
    public static final int DRIVERS_LICENSE_NUMBER                       = 0x3D;
    public static final int STATE_CODE                                   = 0x3E;
    public static final int BIRTH_DATE                                   = 0x3F;
    public static final int CHECK_NUMBER                                 = 0x40;
    public static final int HLA_CHECK_FORMAT                             = 0x41;
    public static final int ISSUER_IDENTIFICATION                        = 0x42;
    public static final int CS_DATA                                      = 0x43;
    public static final int CUSTOMER_ID_PO_NUMBER                        = 0x44;
    public static final int FREIGHT_AMOUNT                               = 0x45;
    public static final int DUTY_AMOUNT                                  = 0x46;
    public static final int DESTINATION_ZIP_CODE                         = 0x47;
    public static final int PIN_PAD_DISPLAY_TEXT                         = 0x48;
    /**
     * 0x49, which is 73, is the highest id declared.
     */
    public static final int LEVEL_II_COMMERCIAL_CARD_DATA                = 0x49;

    /**
     * Returns this table's identifier as an int, for comparison against the constants above.
     */
    int getTableId();

    /**
     * Gives the table's serialised form; its layout is left to each implementation.
     */
    byte[] getBytes();

    /**
     * Fills this table from raw bytes. Unlike iIsoMsg.BindData it declares no checked exception,
     * so a parse failure can only surface as an unchecked exception.
     */
    void parse(byte[] data);
}
