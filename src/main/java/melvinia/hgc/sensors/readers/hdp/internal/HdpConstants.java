/*
 * Holds the numeric codes used to decode and build HDP messages: message type tags as short
 * constants, and a set of enums that each pair a constant with an int code. Every coded enum has
 * the same shape: a private value, a get(int) that scans values() in declaration order and returns
 * the first exact match or INVALID, and value() to read the code back. State carries no code and
 * drives the read/write loop in HdpDataProcessor, and Action lists send steps plus NONE.
 */
package melvinia.hgc.sensors.readers.hdp.internal;

public class HdpConstants {

    /**
     * The short cast puts each 16-bit tag into Java's signed range, so all six are negative:
     * 0xE200 becomes -7680. A tag read as an unsigned int (57856) will not equal AARQ unless it is
     * first cast to short.
     */
    public class ApduType {
        public static final short AARQ = (short) 0xE200;
        public static final short AARE = (short) 0xE300;
        public static final short RLRQ = (short) 0xE400;
        public static final short RLRE = (short) 0xE500;
        public static final short PRST = (short) 0xE700;
        public static final short ABRT = (short) 0xE600;
    }

    /**
     * Real results run from 0x0000 to 0x0007. INVALID carries -1, which lies outside that range.
     */
    public enum AssociateResult {
        Accepted(0x0000),
        RejectedPermanent(0x0001),
        RejectedTransient(0x0002),
        AcceptedUnknownConfig(0x0003),
        RejectedNoCommonProtocol(0x0004),
        RejectedNoCommonParameter(0x0005),
        RejectedUnknown(0x0006),
        RejectedUnauthorized(0x0007),
        INVALID(-1);

        private final int value;

        AssociateResult(int v) {
            value = v;
        }

        /**
         * Unknown codes such as 0x0008 fall through to INVALID instead of throwing, so callers
         * must test for INVALID themselves. get(-1) also lands on INVALID, this time by an exact
         * match.
         */
        public static AssociateResult get(int i) {
            for (AssociateResult d : AssociateResult.values()) {
                if (d.value == i) {
                    return d;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * The Start/End pairs are only endpoints of id ranges, and get matches exact values. So 0x0001
     * gives StandardConfigStart, while 0x0100, inside that range, gives INVALID. A range test has
     * to compare against value() of the bounds instead.
     */
    public enum ConfigId {
        ManagerConfigResponse(0x0000),
        StandardConfigStart(0x0001),
        StandardConfigEnd(0x3FFF),
        ExtendedConfigStart(0x4000),
        ExtendedConfigEnd(0x7FFF),
        ReservedStart(0x8000),
        ReservedEnd(0xFFFF),
        /**
         * INVALID is given 0x0002, so get(0x0002) returns INVALID even though 0x0002 lies between
         * StandardConfigStart and StandardConfigEnd.
         */
        INVALID(0x0002);

        private final int value;

        ConfigId(int v) {
            value = v;
        }

        /**
         * ReservedEnd is 0xFFFF, so the id must be passed as an unsigned int. The same bits held
         * as the signed short -1 find nothing and yield INVALID.
         */
        public static ConfigId get(int i) {
            for (ConfigId d : ConfigId.values()) {
                if (d.value == i) {
                    return d;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * INVALID takes 0x0001, so get(1) returns INVALID, just as an unlisted id would.
     */
    public enum DataProtoId {
        Empty(0x0000),
        ManufacturerSpecific(0x5079),
        /**
         * External can only be found when the id is passed unsigned, as with ConfigId.
         */
        External(0xFFFF),
        INVALID(0x0001);

        private final int value;

        DataProtoId(int id) {
            value = id;
        }

        public static DataProtoId get(int i) {
            for (DataProtoId d : DataProtoId.values()) {
                if (d.value == i) {
                    return d;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * The high byte groups the codes by value. 0x01xx entries end in ArgumentSimple, 0x02xx
     * entries in ResultSimple, and 0x0300 and 0x0400 stand alone. INVALID is 0x0000, which no
     * other constant uses.
     */
    public enum InvokeIDType {
        EventReportArgumentSimple(0x0100),
        ConfirmedEventReportArgumentSimple(0x0101),
        GetArgumentSimple(0x0103),
        SetArgumentSimple(0x0104),
        SetConfirmedArgumentSimple(0x0105),
        ActionArgumentSimple(0x0106),
        ActionConfirmedArgumentSimple(0x0107),
        EventReportResultSimple(0x0201),
        GetResultSimple(0x0203),
        SetResultSimple(0x0205),
        ActionResultSimple(0x0207),
        ErrorResult(0x0300),
        RejectResult(0x0400),
        INVALID(0x0000);
        private final int value;

        InvokeIDType(int id) {
            value = id;
        }

        /**
         * Matches the whole 16-bit code, not the high byte. So 0x0201 gives
         * EventReportResultSimple, while the unlisted 0x0200 or 0x0202 gives INVALID.
         */
        public static InvokeIDType get(int i) {
            for (InvokeIDType t : InvokeIDType.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * The numbers are sparse: 1, 2, 4, 8, then 128 to 130, 255 and 256. So get(3) returns INVALID,
     * as does get(0). MDC_PART_EXT_NOM at 256 does not fit in one unsigned byte.
     */
    public enum MDCPartition {
        MDC_PART_OBJ(1),
        MDC_PART_SCADA(2),
        MDC_PART_DIM(4),
        MDC_PART_INFRA(8),
        MDC_PART_PHD_DM(128),
        MDC_PART_PHD_HF(129),
        MDC_PART_PHD_AI(130),
        MDC_PART_RET_CODE(255),
        MDC_PART_EXT_NOM(256),
        INVALID(0);

        private final int value;

        MDCPartition(int v) {
            value = v;
        }

        /**
         * Called with a number absent from that sparse list, this scans all ten constants before
         * returning INVALID.
         */
        public static MDCPartition get(int i) {
            for (MDCPartition t : MDCPartition.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * By value the codes fall in separate blocks. MOC codes are below 100, ATTR codes run from
     * 2310 to 2679, ACT codes from 3084 to 3100 and NOTI codes from 3356 to 3373. INVALID is 0.
     */
    public enum MDCPartObject {

        MDC_MOC_VMO_METRIC(4),
        MDC_MOC_VMO_METRIC_ENUM(5),
        MDC_MOC_VMO_METRIC_NU(6),
        MDC_MOC_VMO_METRIC_SA_RT(9),
        MDC_MOC_SCAN(16),
        MDC_MOC_SCAN_CFG(17),
        MDC_MOC_SCAN_CFG_EPI(18),
        MDC_MOC_SCAN_CFG_PERI(19),
        MDC_MOC_VMS_MDS_SIMP(37),
        MDC_MOC_VMO_PMSTORE(61),
        MDC_MOC_PM_SEGMENT(62),
        MDC_ATTR_AL_OP_STAT(2310),
        MDC_ATTR_CONFIRM_MODE(2323),
        MDC_ATTR_CONFIRM_TIMEOUT(2324),
        MDC_ATTR_ID_HANDLE(2337),
        MDC_ATTR_ID_INSTNO(2338),
        MDC_ATTR_ID_LABEL_STRING(2343),
        MDC_ATTR_ID_MODEL(2344),
        MDC_ATTR_ID_PHYSIO(2347),
        MDC_ATTR_ID_PROD_SPECN(2349),
        MDC_ATTR_ID_TYPE(2351),
        MDC_ATTR_LIMIT_CURR(2356),
        MDC_ATTR_METRIC_STORE_CAPAC_CNT(2369),
        MDC_ATTR_METRIC_STORE_SAMPLE_ALG(2371),
        MDC_ATTR_METRIC_STORE_USAGE_CNT(2372),
        MDC_ATTR_MSMT_STAT(2375),
        MDC_ATTR_NU_ACCUR_MSMT(2378),
        MDC_ATTR_NU_CMPD_VAL_OBS(2379),
        MDC_ATTR_NU_VAL_OBS(2384),
        MDC_ATTR_NUM_SEG(2385),
        MDC_ATTR_OP_STAT(2387),
        MDC_ATTR_POWER_STAT(2389),
        MDC_ATTR_SA_SPECN(2413),
        MDC_ATTR_SCALE_SPECN_I16(2415),
        MDC_ATTR_SCALE_SPECN_I32(2416),
        MDC_ATTR_SCALE_SPECN_I8(2417),
        MDC_ATTR_SCAN_REP_PD(2421),
        MDC_ATTR_SEG_USAGE_CNT(2427),
        MDC_ATTR_SYS_ID(2436),
        MDC_ATTR_SYS_TYPE(2438),
        MDC_ATTR_TIME_ABS(2439),
        MDC_ATTR_TIME_BATT_REMAIN(2440),
        MDC_ATTR_TIME_END_SEG(2442),
        MDC_ATTR_TIME_PD_SAMP(2445),
        MDC_ATTR_TIME_REL(2447),
        MDC_ATTR_TIME_STAMP_ABS(2448),
        MDC_ATTR_TIME_STAMP_REL(2449),
        MDC_ATTR_TIME_START_SEG(2450),
        MDC_ATTR_TX_WIND(2453),
        MDC_ATTR_UNIT_CODE(2454),
        MDC_ATTR_UNIT_LABEL_STRING(2457),
        MDC_ATTR_VAL_BATT_CHARGE(2460),
        MDC_ATTR_VAL_ENUM_OBS(2462),
        MDC_ATTR_AL_COND(2476),
        MDC_ATTR_AL_OP_TEXT_STRING(2478),
        MDC_ATTR_TIME_REL_HI_RES(2536),
        MDC_ATTR_TIME_STAMP_REL_HI_RES(2537),
        MDC_ATTR_DEV_CONFIG_ID(2628),
        MDC_ATTR_MDS_TIME_INFO(2629),
        MDC_ATTR_METRIC_SPEC_SMALL(2630),
        MDC_ATTR_SOURCE_HANDLE_REF(2631),
        MDC_ATTR_SIMP_SA_OBS_VAL(2632),
        MDC_ATTR_ENUM_OBS_VAL_SIMP_OID(2633),
        MDC_ATTR_ENUM_OBS_VAL_SIMP_STR(2634),
        MDC_ATTR_REG_CERT_DATA_LIST(2635),
        MDC_ATTR_NU_VAL_OBS_BASIC(2636),
        MDC_ATTR_PM_STORE_CAPAB(2637),
        MDC_ATTR_PM_SEG_MAP(2638),
        MDC_ATTR_PM_SEG_PERSON_ID(2639),
        MDC_ATTR_SEG_STATS(2640),
        MDC_ATTR_SEG_FIXED_DATA(2641),
        MDC_ATTR_PM_SEG_ELEM_STAT_ATTR(2642),
        MDC_ATTR_SCAN_HANDLE_ATTR_VAL_MAP(2643),
        MDC_ATTR_SCAN_REP_PD_MIN(2644),
        MDC_ATTR_ATTRIBUTE_VAL_MAP(2645),
        MDC_ATTR_NU_VAL_OBS_SIMP(2646),
        MDC_ATTR_PM_STORE_LABEL_STRING(2647),
        MDC_ATTR_PM_SEG_LABEL_STRING(2648),
        MDC_ATTR_TIME_PD_MSMT_ACTIVE(2649),
        MDC_ATTR_SYS_TYPE_SPEC_LIST(2650),
        MDC_ATTR_METRIC_ID_PART(2655),
        MDC_ATTR_ENUM_OBS_VAL_PART(2656),
        MDC_ATTR_SUPPLEMENTAL_TYPES(2657),
        MDC_ATTR_TIME_ABS_ADJUST(2658),
        MDC_ATTR_CLEAR_TIMEOUT(2659),
        MDC_ATTR_TRANSFER_TIMEOUT(2660),
        MDC_ATTR_ENUM_OBS_VAL_SIMP_BIT_STR(2661),
        MDC_ATTR_ENUM_OBS_VAL_BASIC_BIT_STR(2662),
        MDC_ATTR_METRIC_STRUCT_SMALL(2675),
        MDC_ATTR_NU_CMPD_VAL_OBS_SIMP(2676),
        MDC_ATTR_NU_CMPD_VAL_OBS_BASIC(2677),
        MDC_ATTR_ID_PHYSIO_LIST(2678),
        MDC_ATTR_SCAN_HANDLE_LIST(2679),
        MDC_ACT_SEG_CLR(3084),
        MDC_ACT_SEG_GET_INFO(3085),
        MDC_ACT_SET_TIME(3095),
        MDC_ACT_DATA_REQUEST(3099),
        MDC_ACT_SEG_TRIG_XFER(3100),
        MDC_NOTI_CONFIG(3356),
        MDC_NOTI_SCAN_REPORT_FIXED(3357),
        MDC_NOTI_SCAN_REPORT_VAR(3358),
        MDC_NOTI_SCAN_REPORT_MP_FIXED(3359),
        MDC_NOTI_SCAN_REPORT_MP_VAR(3360),
        MDC_NOTI_SEGMENT_DATA(3361),
        MDC_NOTI_UNBUF_SCAN_REPORT_VAR(3362),
        MDC_NOTI_UNBUF_SCAN_REPORT_FIXED(3363),
        MDC_NOTI_UNBUF_SCAN_REPORT_GROUPED(3364),
        MDC_NOTI_UNBUF_SCAN_REPORT_MP_VAR(3365),
        MDC_NOTI_UNBUF_SCAN_REPORT_MP_FIXED(3366),
        MDC_NOTI_UNBUF_SCAN_REPORT_MP_GROUPED(3367),
        MDC_NOTI_BUF_SCAN_REPORT_VAR(3368),
        MDC_NOTI_BUF_SCAN_REPORT_FIXED(3369),
        MDC_NOTI_BUF_SCAN_REPORT_GROUPED(3370),
        MDC_NOTI_BUF_SCAN_REPORT_MP_VAR(3371),
        MDC_NOTI_BUF_SCAN_REPORT_MP_FIXED(3372),
        MDC_NOTI_BUF_SCAN_REPORT_MP_GROUPED(3373),
        INVALID(0);
        private final int value;

        MDCPartObject(int v) {
            value = v;
        }

        /**
         * There are 117 constants here, so an unknown code compares against every one of them
         * before INVALID is returned.
         */
        public static MDCPartObject get(int i) {
            for (MDCPartObject t : MDCPartObject.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Several codes here are above 0x7FFF and so must be passed as unsigned ints. For example,
     * 0xE140 held as a signed short is -7872 and would find nothing.
     */
    public enum MDCPartScada {
        MDC_PULS_OXIM_PULS_RATE(0x481A),
        MDC_PULS_RATE_NON_INV(0x482A),
        MDC_PRESS_BD_NONINV(0x4A04),
        MDC_PRESS_BD_NONINV_SYS(0x4A05),
        MDC_PRESS_BD_NONINV_DIA(0x4A06),
        MDC_PRESS_BD_NONINV_MEAN(0x4A07),
        MDC_SAT_O2_QUAL(0x4B30),
        MDC_TEMP_BODY(0x4B5C),
        MDC_PULS_OXIM_PERF_REL(0x4BB0),
        MDC_PULS_OXIM_PLETH(0x4BB4),
        MDC_PULS_OXIM_SAT_O2(0x4BB8),
        MDC_MODALITY_FAST(0x4C34),
        /**
         * MDC_PULS_OXIM_PULS_CHAR and MDC_MODALITY_SLOW share 0x4C38. get scans in declaration
         * order, so get(0x4C38) returns MDC_PULS_OXIM_PULS_CHAR, and MDC_MODALITY_SLOW is
         * reachable only by name.
         */
        MDC_PULS_OXIM_PULS_CHAR(0x4C38),
        MDC_MODALITY_SLOW(0x4C38),
        MDC_MODALITY_SPOT(0x4C3C),
        MDC_PULS_OXIM_DEV_STATUS(0x4C4C),
        MDC_CONC_GLU_GEN(0x7114),
        MDC_CONC_GLU_CAPILLARY_WHOLEBLOOD(0x71B8),
        MDC_CONC_GLU_CAPILLARY_PLASMA(0x71BC),
        MDC_CONC_GLU_VENOUS_WHOLEBLOOD(0x71C0),
        MDC_CONC_GLU_VENOUS_PLASMA(0x71C4),
        MDC_CONC_GLU_ARTERIAL_WHOLEBLOOD(0x71C8),
        MDC_CONC_GLU_ARTERIAL_PLASMA(0x71CC),
        MDC_CONC_GLU_CONTROL(0x71D0),
        MDC_CONC_GLU_ISF(0x71D4),
        MDC_CONC_HBA1C(0x71DC),
        MDC_TRIG(0xD002),
        MDC_TRIG_BEAT(0xD003),
        MDC_TRIG_BEAT_MAX_INRUSH(0xD00B),
        MDC_MASS_BODY_ACTUAL(0xE140),
        MDC_BODY_FAT(0xE14C),
        MDC_METRIC_NOS(0xEFFF),
        INVALID(0);
        private final int value;

        MDCPartScada(int v) {
            value = v;
        }

        /**
         * Returns the first constant whose code is equal. Unlisted values, and 0 itself, give
         * INVALID.
         */
        public static MDCPartScada get(int i) {
            for (MDCPartScada t : MDCPartScada.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * get needs the exact code: 0x6C3 gives MDC_DIM_KILO_G, while a neighbouring code such as
     * 0x6C1 gives INVALID.
     */
    public enum MDCPartDim {
        MDC_DIM_PERCENT(0x220),
        MDC_DIM_MILLI_L(0x652),
        MDC_DIM_X_G(0x6C0),
        MDC_DIM_KILO_G(0x6C3),
        MDC_DIM_MILLI_G(0x6D2),
        MDC_DIM_MILLI_G_PER_DL(0x852),
        MDC_DIM_MIN(0x8A0),
        MDC_DIM_HR(0x8C0),
        MDC_DIM_DAY(0x8E0),
        MDC_DIM_BEAT_PER_MIN(0xAA0),
        MDC_DIM_KILO_PASCAL(0xF03),
        MDC_DIM_MMHG(0xF20),
        MDC_DIM_MILLI_MOLE_PER_L(0x1272),
        MDC_DIM_DEGC(0x17A0),
        INVALID(0);

        private final int value;

        MDCPartDim(int v) {
            value = v;
        }

        public static MDCPartDim get(int i) {
            for (MDCPartDim t : MDCPartDim.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * The codes form two blocks by value: DEV_SPEC_PROFILE entries from 0x1004 to 0x1048, and
     * TIME_SYNC entries from 0x1F00 to 0x1F05.
     */
    public enum MDCPartInfra {
        MDC_DEV_SPEC_PROFILE_PULS_OXIM(0x1004),
        MDC_DEV_SPEC_PROFILE_BP(0x1007),
        MDC_DEV_SPEC_PROFILE_TEMP(0x1008),
        MDC_DEV_SPEC_PROFILE_SCALE(0x100F),
        MDC_DEV_SPEC_PROFILE_GLUCOSE(0x1011),
        MDC_DEV_SPEC_PROFILE_HF_CARDIO(0x1029),
        MDC_DEV_SPEC_PROFILE_HF_STRENGTH(0x102A),
        MDC_DEV_SPEC_PROFILE_AI_ACTIVITY_HUB(0x1047),
        MDC_DEV_SPEC_PROFILE_AI_MED_MINDER(0x1048),
        MDC_TIME_SYNC_NONE(0x1F00),
        MDC_TIME_SYNC_NTPV3(0x1F01),
        MDC_TIME_SYNC_NTPV4(0x1F02),
        MDC_TIME_SYNC_SNTPV4(0x1F03),
        MDC_TIME_SYNC_SNTPV4330(0x1F04),
        MDC_TIME_SYNC_BTV1(0x1F05),
        INVALID(0);
        private final int value;

        MDCPartInfra(int v) {
            value = v;
        }

        public static MDCPartInfra get(int i) {
            for (MDCPartInfra t : MDCPartInfra.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * MDC_GLU_METER_DEV_STATUS sits at 0x71D8, and the rest run from 0x71E0 to 0x7268 in steps of
     * 4. So 0x71DC in that gap returns INVALID here, even though MDCPartScada lists it.
     */
    public enum MDCPartPhdDm {
        MDC_GLU_METER_DEV_STATUS(0x71D8),
        MDC_CTXT_GLU_EXERCISE(0x71E0),
        MDC_CTXT_GLU_CARB(0x71E4),
        MDC_CTXT_GLU_CARB_BREAKFAST(0x71E8),
        MDC_CTXT_GLU_CARB_LUNCH(0x71EC),
        MDC_CTXT_GLU_CARB_DINNER(0x71F0),
        MDC_CTXT_GLU_CARB_SNACK(0x71F4),
        MDC_CTXT_GLU_CARB_DRINK(0x71F8),
        MDC_CTXT_GLU_CARB_SUPPER(0x71FC),
        MDC_CTXT_GLU_CARB_BRUNCH(0x7200),
        MDC_CTXT_MEDICATION(0x7204),
        MDC_CTXT_MEDICATION_RAPIDACTING(0x7208),
        MDC_CTXT_MEDICATION_SHORTACTING(0x720C),
        MDC_CTXT_MEDICATION_INTERMEDIATEACTING(0x7210),
        MDC_CTXT_MEDICATION_LONGACTING(0x7214),
        MDC_CTXT_MEDICATION_PREMIX(0x7218),
        MDC_CTXT_GLU_HEALTH(0x721C),
        MDC_CTXT_GLU_HEALTH_MINOR(0x7220),
        MDC_CTXT_GLU_HEALTH_MAJOR(0x7224),
        MDC_CTXT_GLU_HEALTH_MENSES(0x7228),
        MDC_CTXT_GLU_HEALTH_STRESS(0x722C),
        MDC_CTXT_GLU_HEALTH_NONE(0x7230),
        MDC_CTXT_GLU_SAMPLELOCATION(0x7234),
        MDC_CTXT_GLU_SAMPLELOCATION_FINGER(0x7238),
        MDC_CTXT_GLU_SAMPLELOCATION_AST(0x723C),
        MDC_CTXT_GLU_SAMPLELOCATION_EARLOBE(0x7240),
        MDC_CTXT_GLU_SAMPLELOCATION_CTRLSOLUTION(0x7244),
        MDC_CTXT_GLU_MEAL(0x7248),
        MDC_CTXT_GLU_MEAL_PREPRANDIAL(0x724C),
        MDC_CTXT_GLU_MEAL_POSTPRANDIAL(0x7250),
        MDC_CTXT_GLU_MEAL_FASTING(0x7254),
        MDC_CTXT_GLU_MEAL_CASUAL(0x7258),
        MDC_CTXT_GLU_TESTER(0x725C),
        MDC_CTXT_GLU_TESTER_SELF(0x7260),
        MDC_CTXT_GLU_TESTER_HCP(0x7264),
        MDC_CTXT_GLU_TESTER_LAB(0x7268),
        INVALID(0x0000);

        private final int value;

        MDCPartPhdDm(int v) {
            value = v;
        }

        public static MDCPartPhdDm get(int i) {
            for (MDCPartPhdDm t : MDCPartPhdDm.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Only four codes are listed, so nearby values such as 0x07D2 after MDC_RET_CODE_STORE_OFFLN
     * return INVALID.
     */
    public enum MDCPartRetCode {
        MDC_RET_CODE_UNKNOWN(0x0001),
        MDC_RET_CODE_OBJ_BUSY(0x03E8),
        MDC_RET_CODE_STORE_EXH(0x07D0),
        MDC_RET_CODE_STORE_OFFLN(0x07D1),
        INVALID(0x0000);

        private final int value;

        MDCPartRetCode(int v) {
            value = v;
        }

        public static MDCPartRetCode get(int i) {
            for (MDCPartRetCode t : MDCPartRetCode.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * INVALID is 0x0000, which no listed error uses. So get(0) and any unlisted error value both
     * return it.
     */
    public enum RoerErrorValue {
        NoSuchObjectInstance(0x0001),
        NoSuchAction(0x0009),
        InvalidObjectInstance(0x0011),
        ProtocolViolation(0x0017),
        NotAllowedByObject(0x0018),
        ActionTimedOut(0x0019),
        ActionAborted(0x001A),
        INVALID(0x0000);

        private final int value;

        RoerErrorValue(int v) {
            value = v;
        }

        public static RoerErrorValue get(int i) {
            for (RoerErrorValue t : RoerErrorValue.values()) {
                if (t.value == i) {
                    return t;
                }
            }
            return INVALID;
        }

        public int value() {
            return value;
        }
    }

    /**
     * HdpDataProcessor.process calls the reader while the state is READ and the writer otherwise,
     * and it stops at DONE. Nothing in that loop changes the state itself.
     */
    public enum State {
        READ, WRITE, DONE
    }

    /**
     * HdpDataProcessor's action field starts at NONE and can hold any of these values.
     */
    public enum Action {
        SEND_AARE,
        SEND_PRST_RESPONSE,
        SEND_RLRE,
        SEND_PRST_MDS_REQUEST,
        SEND_SET_TIME,
        NONE
    }

}
