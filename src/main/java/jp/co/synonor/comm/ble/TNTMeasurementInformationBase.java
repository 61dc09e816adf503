/*
 * Decodes a tag-value measurement record from a byte array into a key/value store, then exposes it
 * through typed getters and setters and writes it out as JSON arrays. The static parse reads a
 * 16-bit tag and dispatches on it to read a value of a tag-specific width. It stores each result
 * under a Properties name in the values map, while the date and time tags adjust the shared
 * calendar instead. The getters, setters and both JSON writers all work on that one map, so parse
 * or the setters must fill it before JSON is written. unitType is fixed at construction and picks
 * the unit labels through TNTUnit.
 */
package jp.co.synonor.comm.ble;

import android.util.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.synonor.comm.ble.log.ErrorLogger;

class TNTMeasurementInformationBase {

	/**
	 * Key names for the values map, shared by parse, the getters and the setters; the protected
	 * constructor keeps it from being instantiated outside the package and subclasses.
	 */
	public static class Properties {
		// 体組成情報
		public static final String WEIGHT = "Weight";							// 体重
		public static final String BODY_FAT = "BodyFat";						// 体脂肪率
		public static final String BODY_MASS_INDEX = "BodyMassIndex";			// BMI
		public static final String BASAL_METABOLIC_RATE = "BasalMetabolicRate";	// 基礎代謝量
		public static final String METABOLIC_AGE = "MetabolicAge";				// 代謝年齢
		public static final String VISCERAL_FAT = "VisceralFat";				// 内臓脂肪レベル
		public static final String MUSCLE_MASS = "MuscleMass";					// 筋肉量
		public static final String BONE_MASS = "BoneMass";						// 骨量(推定)
		public static final String BODY_WATER = "BodyWater";					// 体水分量
		public static final String ACTIVITY_LEVEL = "ActivityLevel";			// 活動レベル
		public static final String HEIGHT = "Height";							// 身長
		public static final String FIGURE = "Figure";
		public static final String TEMPERATURE = "Temperature";					// 温度
		public static final String WEIGHT_ZERO = "WeightZero";					// ゼロ点データ
		public static final String MUSCLE_MASS_SCORE = "MuscleMassScore";
		public static final String BODY_FAT_JUDGEMENT = "BodyFatJudgement";
		public static final String BODY_MASS_INDEX_JUDGE = "BodyMassIndexJudgement";
		public static final String BASAL_METABOLIC_RATE_JUDGEMENT = "BasalMetabolicRateJudgement";
		public static final String VISCERAL_FAT_JUDGEMENT = "VisceralFatJudgement";
		public static final String MUSCLE_MASS_JUDGEMENT = "MuscleMassJudgement";
		public static final String BONE_MASS_JUDGEMENT = "BoneMassJudgement";
		public static final String MUSCLE_QUALITY = "MuscleQuality";
		public static final String MUSCLE_QUALITY_JUDGEMENT = "MuscleQualityJudgement";

		public static final String IMPEDANCE_FOOT_50KHZ_R = "ImpedanceFoot50KHzR";
		public static final String IMPEDANCE_FOOT_50KHZ_X = "ImpedanceFoot50KHzX";
		public static final String IMPEDANCE_FOOT_6250HZ_R = "ImpedanceFoot6250HzR";
		public static final String IMPEDANCE_FOOT_6250HZ_X = "ImpedanceFoot6250HzX";

		// 活動情報
		public static final String STRIDE_LENGTH_RUNNING = "StrideLengthRunning";
		public static final String STRIDE_LENGTH_WALKING = "StrideLengthWalking";
		public static final String STEPS_RUNNING_ARRAY = "StepsRunningArray";
		public static final String STEPS_WALKING_ARRAY = "StepsWalkingArray";
		public static final String ACTIVITY_ENERGY_EXPENDITURE_RUNNING_ARRAY = "ActivityEnergyExpenditureRunningArray";
		public static final String ACTIVITY_ENERGY_EXPENDITURE_WALKING_ARRAY = "ActivityEnergyExpenditureWalkingArray";
		public static final String ACTIVITY_ENERGY_EXPENDITURE_LIVING_ARRAY = "ActivityEnergyExpenditureLivingArray";
		public static final String RESTING_METABOLISM_ARRAY = "RestingMetabolismArray";
		public static final String BURNING_FAT_RUNNING_ARRAY = "BurningFatRunningArray";
		public static final String BURNING_FAT_WALKING_ARRAY = "BurningFatWalkingArray";
		public static final String BURNING_FAT_LIVING_ARRAY = "BurningFatLivingArray";
		public static final String TIME_RUNNING_ARRAY = "TimeRunningArray";
		public static final String TIME_WALKING_ARRAY = "TimeWalkingArray";
		public static final String TIME_LIVING_ARRAY = "TimeLivingArray";

		protected Properties() {}
	}

	/**
	 * Reads an unsigned 16-bit value and renders it as a signed number in tenths, taking values
	 * from 0x8000 upward as negative in two's complement.
	 */
	private static String readDecimal(InputStream in) throws IOException {
		int v = BtUtil.readUInt16(in);

		// 上位ビットが立っていれば負の値として扱う
		if (v < 0x8000) {
			// For example, 1234 formats as "123.4" and 7 as "0.7".
			return String.format("%d.%d", (v / 10), (v % 10));
		} else {
			// Recovers the magnitude of the negative value: 0xFFFF gives 0x8000 - 0x7FFF = 1, so
			// "-0.1", and 0x8000 gives 32768, so "-3276.8".
			v = 0x8000 - (v & 0x7FFF);
			return String.format("-%d.%d", (v / 10), (v % 10));
		}
	}

	/**
	 * Returns a filled TNTMeasurementInformation, or null when the bytes run out mid-value or an
	 * unsupported tag appears; other runtime exceptions are not caught here and reach the caller.
	 */
	static TNTMeasurementInformation parse(int unitType, byte[] value) {

		TNTMeasurementInformation measurement = new TNTMeasurementInformation(unitType);

		ByteArrayInputStream in = new ByteArrayInputStream(value);
		try {

			// The known tags carry no length field, so each case must consume exactly its value's
			// bytes; reading too few or too many would make the next 16-bit read land mid-value
			// and misread every later tag.
			while (in.available() > 0) {

				int key = BtUtil.readUInt16(in);
				int i;
				ArrayList<String> list;

				switch (key) {
				case 0x6021:
					// 体重
					measurement.setWeight(BtUtil.readWeightValue(in));
					break;
				case 0x6022:
					// 体脂肪率
					measurement.setBodyFat(BtUtil.readScaledValue(in));
					break;
				case 0x6023:
					// 筋肉量
					measurement.putString(Properties.MUSCLE_MASS, BtUtil.readWeightValue(in));
					break;
				case 0x6024:
					// 筋肉量スコア(符号付き、0xFFは無効値)
					i = in.read();
					if (i == 0xff) {
						i = 0;
					} else if ((i & 0x80) != 0) {
						i = -(i & 0x7F);
					}
					measurement.putInt(Properties.MUSCLE_MASS_SCORE, i);
					break;
				case 0x6025:
					// 内臓脂肪レベル
					measurement.putString(Properties.VISCERAL_FAT, BtUtil.readScaledValue(in));
					break;
				case 0x6027:
					// 基礎代謝量
					i = BtUtil.readUInt16(in);
					// The 0xFFFF marker is stored as the literal string "Error" rather than a
					// number, so readers of this property must handle a non-numeric value.
					measurement.putString(Properties.BASAL_METABOLIC_RATE, i == 0xffff ? "Error" : String.format("%d", i));
					break;
				case 0x6028:
					// 代謝年齢
					i = in.read();
					if (i == 0xff) {
						i = 0;
					}
					measurement.putInt(Properties.METABOLIC_AGE, i);
					break;
				case 0x6029:
					// 骨量(推定)
					measurement.putString(Properties.BONE_MASS, BtUtil.readWeightValue(in));
					break;
				case 0x602B:
					// 体水分量
					measurement.putString(Properties.BODY_WATER, BtUtil.readScaledValue(in));
					break;
				case 0x602F:
					// 基礎代謝量 判定結果
					i = BtUtil.readUInt16(in);
					// The 16-bit no-value marker 0xFFFF is stored as 0, the same way the one-byte
					// judgement tags map 0xFF to 0.
					if (i == 0xffff) {
						i = 0;
					}
					measurement.putInt(Properties.BASAL_METABOLIC_RATE_JUDGEMENT, i);
					break;
				case 0x6056:
					// BMI
					measurement.setBodyMassIndex(BtUtil.readScaledValue(in));
					break;
				case 0x605A:
					// 骨量(推定) 判定結果
					i = in.read();
					if (i == 0xff) {
						i = 0;
					}
					measurement.putInt(Properties.BONE_MASS_JUDGEMENT, i);
					break;
				case 0x6070:
					// 体脂肪率 判定結果
					i = in.read();
					if (i == 0xff) {
						i = 0;
					}
					measurement.setBodyFatJudgement(i);
					break;
				case 0x6076:
					// BMI 判定結果
					i = in.read();
					if (i == 0xff) {
						i = 0;
					}
					measurement.setBodyMassIndexJudgement(i);
					break;
				case 0x6077:
					// 筋肉量 判定結果
					i = in.read();
					if (i == 0xff) {
						i = 0;
					}
					measurement.putInt(Properties.MUSCLE_MASS_JUDGEMENT, i);
					break;
				case 0x607D:
					// 内臓脂肪レベル 判定結果
					i = in.read();
					if (i == 0xff) {
						i = 0;
					}
					measurement.putInt(Properties.VISCERAL_FAT_JUDGEMENT, i);
					break;

				case 0x614B:
					// The impedance values go through readDecimal, so they are signed and carry
					// one decimal place.
					measurement.putString(Properties.IMPEDANCE_FOOT_50KHZ_R, readDecimal(in));
					break;
				case 0x614C:
					measurement.putString(Properties.IMPEDANCE_FOOT_50KHZ_X, readDecimal(in));
					break;
				// In this pair the X tag comes before the R tag, the opposite of the 50 kHz pair,
				// so the key mapping has to follow the tag numbers and not their order.
				case 0x6151:
					measurement.putString(Properties.IMPEDANCE_FOOT_6250HZ_X, readDecimal(in));
					break;
				case 0x6152:
					measurement.putString(Properties.IMPEDANCE_FOOT_6250HZ_R, readDecimal(in));
					break;

				case 0x633A:
					// 歩幅(ウォーク)
					measurement.setStrideLengthWalking(BtUtil.readScaledValue(in));
					break;
				case 0x633B:
					// 歩幅(ラン)
					measurement.setStrideLengthRunning(BtUtil.readScaledValue(in));
					break;

				case 0x633D:
					// 活動エネルギー消費量(ラン)
					list = new ArrayList<String>();
					readStringList(in, list);
					measurement.putList(Properties.ACTIVITY_ENERGY_EXPENDITURE_RUNNING_ARRAY, list);
					break;
				case 0x633E:
					// 活動エネルギー消費量(ウォーク)
					list = new ArrayList<String>();
					readStringList(in, list);
					measurement.putList(Properties.ACTIVITY_ENERGY_EXPENDITURE_WALKING_ARRAY, list);
					break;
				case 0x633F:
					// 活動エネルギー消費量(日常)
					list = new ArrayList<String>();
					readStringList(in, list);
					measurement.putList(Properties.ACTIVITY_ENERGY_EXPENDITURE_LIVING_ARRAY, list);
					break;
				case 0x6340:
					// 安静時代謝量
					list = new ArrayList<String>();
					readStringList(in, list);
					measurement.putList(Properties.RESTING_METABOLISM_ARRAY, list);
					break;
				case 0x6341:
					// 脂肪燃焼量(ラン)
					list = new ArrayList<String>();
					readDecimalList(in, list);
					measurement.putList(Properties.BURNING_FAT_RUNNING_ARRAY, list);
					break;
				case 0x6342:
					// 脂肪燃焼量(ウォーク)
					list = new ArrayList<String>();
					readDecimalList(in, list);
					measurement.putList(Properties.BURNING_FAT_WALKING_ARRAY, list);
					break;
				case 0x6343:
					// 脂肪燃焼量(日常)
					list = new ArrayList<String>();
					readDecimalList(in, list);
					measurement.putList(Properties.BURNING_FAT_LIVING_ARRAY, list);
					break;
				case 0x6344:
					// 時間(ラン)
					list = new ArrayList<String>();
					readStringList(in, list);
					measurement.putList(Properties.TIME_RUNNING_ARRAY, list);
					break;
				case 0x6345:
					// 時間(ウォーク)
					list = new ArrayList<String>();
					readStringList(in, list);
					measurement.putList(Properties.TIME_WALKING_ARRAY, list);
					break;
				case 0x6346:
					// 時間(日常)
					list = new ArrayList<String>();
					readStringList(in, list);
					measurement.putList(Properties.TIME_LIVING_ARRAY, list);
					break;
				case 0x6347:
					// 歩数(ラン)
					readIntList(in, measurement.getStepsRunningArray());
					break;
				case 0x6348:
					// 歩数(ウォーク)
					readIntList(in, measurement.getStepsWalkingArray());
					break;

				case 0x6A32:
					// 測定日(2000年1月1日からの経過日数)
					int days = BtUtil.readUInt16(in);
					// Resets the calendar to midnight 2000-01-01 in its own default time zone and
					// then adds the day count, so 0 is that day and 366 is 2001-01-01.
					measurement.calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
					// The six-field set leaves milliseconds untouched, so without this line the
					// value taken from Calendar.getInstance() at construction would remain.
					measurement.calendar.set(Calendar.MILLISECOND, 0);
					measurement.calendar.add(Calendar.DAY_OF_YEAR, days);
					break;
				case 0x6A33:
					// 測定時刻(2秒単位)
					int seconds = BtUtil.readUInt32(in) * 2;
					measurement.calendar.add(Calendar.SECOND, seconds);
					break;

				case 0x6A38:
					// in.read() returns the raw byte 0 to 255, or -1 at end of stream, and that is
					// stored without a marker check.
					measurement.setFigure(in.read());
					break;
				case 0x6A3B:
					// 活動レベル
					measurement.setActivityLevel(in.read());
					break;
				case 0x6A3E:
					// 身長
					measurement.setHeight(BtUtil.readScaledValue(in));
					break;

				case 0x6F21:
					// 温度
					measurement.putString(Properties.TEMPERATURE, String.format("%d", BtUtil.readUInt16(in)));
					break;
				case 0x6F22:
					// 体重ゼロ点
					measurement.putString(Properties.WEIGHT_ZERO, String.format("%d", BtUtil.readUInt16(in)));
					break;

				default:
					// A tag that neither the switch nor TagValue knows cannot be skipped, since
					// its length is unknown; the exception ends parsing, and the catch below
					// returns null.
					if (!TagValue.isSupported(key)) {
						throw new IllegalStateException(String.format("found unsupported tag: %02X", key));
					}

					// TagValue reads the value of a supported tag on its own; tags other than the
					// two checked below are consumed and dropped, and a null result stores
					// nothing.
					TagValue tagValue = TagValue.readTag(in);
					if (tagValue != null) {
						int tag = tagValue.getTag();
						byte[] data = tagValue.getData();

						if (tag == 0x605B) {
							// 筋質点数
							if (data != null && data.length == 1) {
								// Java bytes are signed, so 0xFF arrives as -1, the no-value
								// marker mapped to 0, and 0x80 to 0xFE come out negative.
								i = data[0];
								if (i == -1) {
									i = 0;
								}
								measurement.putInt(Properties.MUSCLE_QUALITY, i);
							}
						} else if (tag == 0x607E && data != null && data.length == 1) {
							// 筋質点数 判定結果
							i = data[0];
							if (i == -1) {
								i = 0;
							}
							measurement.putInt(Properties.MUSCLE_QUALITY_JUDGEMENT, i);
						}
					}
					break;
				}
			}

		} catch (IOException e) {
			// Values already stored are thrown away together with the object, so a caller gets
			// either a fully parsed record or null.
			ErrorLogger.log(e, "failed to parse measurement information");
			measurement = null;

		} catch (IllegalStateException e) {
			ErrorLogger.log(e, "failed to parse measurement information");
			measurement = null;

		} finally {
			try {
				// A failure while closing is ignored because the result is already decided.
				in.close();
			} catch (IOException e) {
			}
		}

		return measurement;
	}

	/**
	 * Always reads 24 values, clearing the target first so that the read replaces any earlier
	 * contents instead of adding to them.
	 */
	private static void readStringList(InputStream in, List<String> target) throws IOException {
		target.clear();
		for (int i = 0; i < 24; i++) {
			target.add(BtUtil.readScaledValue(in));
		}
	}

	/**
	 * Same 24-value layout as readStringList, but each element is read with readWeightValue.
	 */
	private static void readDecimalList(InputStream in, List<String> target) throws IOException {
		target.clear();
		for (int i = 0; i < 24; i++) {
			target.add(BtUtil.readWeightValue(in));
		}
	}

	/**
	 * Each of the 24 entries is an unsigned 16-bit count stored as a decimal string, matching the
	 * string lists used for the other arrays.
	 */
	private static void readIntList(InputStream in, List<String> target) throws IOException {
		target.clear();
		for (int i = 0; i < 24; i++) {
			target.add(String.format("%d", BtUtil.readUInt16(in)));
		}
	}

	/**
	 * Holds every parsed property, keyed by Properties names, as an Integer, a String or a List;
	 * LinkedHashMap keeps insertion order.
	 */
	private final Map values = new LinkedHashMap();

	/**
	 * Starts at the time of construction in the default time zone; parse replaces it only when a
	 * date or time tag is present.
	 */
	protected Calendar calendar;

	/**
	 * Unit-system code, one of the TNTUnit constants, passed to TNTUnit to choose the unit labels.
	 */
	protected final int unitType;

	protected TNTMeasurementInformationBase(int unitType) {
		this.unitType = unitType;
		calendar = Calendar.getInstance();
	}

	/**
	 * Returns the stored Integer, or 0 when the key is absent or holds another type; the d
	 * argument does not affect the result.
	 */
	protected final int getInt(String property, int d) {
		return (values.containsKey(property) && values.get(property) instanceof Integer ? (Integer) values.get(property) : 0);
	}

	/**
	 * Returns the stored String, or null when the key is absent or holds another type; the d
	 * argument does not affect the result.
	 */
	protected final String getString(String property, String d) {
		return (values.containsKey(property) && values.get(property) instanceof String ? (String) values.get(property) : null);
	}

	/**
	 * Has a side effect: when the key is missing or holds a non-list value, an empty list is
	 * stored under it and returned, so calling a getter can change the map.
	 */
	protected final List getOrCreateList(String property) {
		if (values.containsKey(property) && values.get(property) instanceof List) {
			return (List) values.get(property);
		}

		List list = new ArrayList();
		values.put(property, list);
		return list;
	}

	/**
	 * Writes one JSON array of tagged entries, so the writer must be at a point where an array is
	 * allowed; beginArray returns the same writer, so arrayWriter is writer itself.
	 */
	final void writeBodyCompositionJson(JsonWriter writer) throws IOException {
		JsonWriter arrayWriter = writer.beginArray();

		BtUtil.writeTaggedValue("Weight", getWeightUnit(), getWeight(), arrayWriter);
		BtUtil.writeTaggedValue("BodyFat", getBodyFatUnit(), getBodyFat(), arrayWriter);
		BtUtil.writeTaggedValue("Temp", TNTUnit.COUNT_UNIT, getString(Properties.TEMPERATURE, null), arrayWriter);
		BtUtil.writeTaggedValue("WeightZero", TNTUnit.COUNT_UNIT, getString(Properties.WEIGHT_ZERO, null), arrayWriter);
		BtUtil.writeTaggedValue("ImpFoot50R", TNTUnit.getImpedanceUnit(unitType), getString(Properties.IMPEDANCE_FOOT_50KHZ_R, null), arrayWriter);
		BtUtil.writeTaggedValue("ImpFoot50X", TNTUnit.getImpedanceUnit(unitType), getString(Properties.IMPEDANCE_FOOT_50KHZ_X, null), arrayWriter);
		BtUtil.writeTaggedValue("ImpFoot6.25R", TNTUnit.getImpedanceUnit(unitType), getString(Properties.IMPEDANCE_FOOT_6250HZ_R, null), arrayWriter);
		BtUtil.writeTaggedValue("ImpFoot6.25X", TNTUnit.getImpedanceUnit(unitType), getString(Properties.IMPEDANCE_FOOT_6250HZ_X, null), arrayWriter);

		arrayWriter.endArray();
	}

	/**
	 * Copies into the list already in the map rather than replacing it, so the stored list keeps
	 * its identity.
	 */
	protected final void putList(String property, List value) {
		List list = getOrCreateList(property);
		list.clear();
		list.addAll(value);
	}

	/**
	 * Writes the activity values as one JSON array; because each array comes from getOrCreateList,
	 * any that are missing are added to the map as empty lists during the write.
	 */
	final void writeActivityJson(JsonWriter writer) throws IOException {
		JsonWriter arrayWriter = writer.beginArray();

		BtUtil.writeTaggedValue("StrideRun", getStrideLengthRunningUnit(), getStrideLengthRunning(), arrayWriter);
		BtUtil.writeTaggedValue("StrideWalk", getStrideLengthWalkingUnit(), getStrideLengthWalking(), arrayWriter);

		BtUtil.writeTaggedValues("StepsRun", getStepsRunningUnit(), getStepsRunningArray(), arrayWriter);
		BtUtil.writeTaggedValues("StepsWalk", getStepsWalkingUnit(), getStepsWalkingArray(), arrayWriter);

		BtUtil.writeTaggedValues("EnergyRun", TNTUnit.getEnergyUnit(unitType), getOrCreateList(Properties.ACTIVITY_ENERGY_EXPENDITURE_RUNNING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("EnergyWalk", TNTUnit.getEnergyUnit(unitType), getOrCreateList(Properties.ACTIVITY_ENERGY_EXPENDITURE_WALKING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("EnergyLive", TNTUnit.getEnergyUnit(unitType), getOrCreateList(Properties.ACTIVITY_ENERGY_EXPENDITURE_LIVING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("RestMetabo", TNTUnit.getEnergyUnit(unitType), getOrCreateList(Properties.RESTING_METABOLISM_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("BurnFatRun", TNTUnit.getBurningFatUnit(unitType), getOrCreateList(Properties.BURNING_FAT_RUNNING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("BurnFatWalk", TNTUnit.getBurningFatUnit(unitType), getOrCreateList(Properties.BURNING_FAT_WALKING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("BurnFatLive", TNTUnit.getBurningFatUnit(unitType), getOrCreateList(Properties.BURNING_FAT_LIVING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("TimeRun", TNTUnit.getTimeUnit(unitType), getOrCreateList(Properties.TIME_RUNNING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("TimeWalk", TNTUnit.getTimeUnit(unitType), getOrCreateList(Properties.TIME_WALKING_ARRAY), arrayWriter);
		BtUtil.writeTaggedValues("TimeLive", TNTUnit.getTimeUnit(unitType), getOrCreateList(Properties.TIME_LIVING_ARRAY), arrayWriter);

		arrayWriter.endArray();
	}

	protected final void putInt(String property, int value) {
		values.put(property, value);
	}

	protected final void putString(String property, String value) {
		values.put(property, value);
	}

	public int getActivityLevel() {
		return getInt(Properties.ACTIVITY_LEVEL, 0);
	}

	public String getBodyFat() {
		return getString(Properties.BODY_FAT, null);
	}

	public int getBodyFatJudgement() {
		return getInt(Properties.BODY_FAT_JUDGEMENT, 0);
	}

	public String getBodyFatUnit() {
		return TNTUnit.getRatioUnit(unitType);
	}

	public String getBodyMassIndex() {
		return getString(Properties.BODY_MASS_INDEX, null);
	}

	public int getBodyMassIndexJudgement() {
		return getInt(Properties.BODY_MASS_INDEX_JUDGE, 0);
	}

	/**
	 * Reflects construction time when no date tag was parsed, and any later change to calendar
	 * changes what this returns.
	 */
	public Date getDate() {
		return calendar.getTime();
	}

	public int getFigure() {
		return getInt(Properties.FIGURE, 0);
	}

	public String getHeight() {
		return getString(Properties.HEIGHT, null);
	}

	public String getHeightUnit() {
		return TNTUnit.getLengthUnit(unitType);
	}

	public List getStepsRunningArray() {
		return getOrCreateList(Properties.STEPS_RUNNING_ARRAY);
	}

	public String getStepsRunningUnit() {
		return TNTUnit.STEP_UNIT;
	}

	public List getStepsWalkingArray() {
		return getOrCreateList(Properties.STEPS_WALKING_ARRAY);
	}

	public String getStepsWalkingUnit() {
		return TNTUnit.STEP_UNIT;
	}

	public String getStrideLengthRunning() {
		return getString(Properties.STRIDE_LENGTH_RUNNING, null);
	}

	public String getStrideLengthRunningUnit() {
		return TNTUnit.getLengthUnit(unitType);
	}

	public String getStrideLengthWalking() {
		return getString(Properties.STRIDE_LENGTH_WALKING, null);
	}

	public String getStrideLengthWalkingUnit() {
		return TNTUnit.getLengthUnit(unitType);
	}

	public String getWeight() {
		return getString(Properties.WEIGHT, null);
	}

	public String getWeightUnit() {
		return TNTUnit.getWeightUnit(unitType);
	}

	/**
	 * The setters write straight into the values map under the same keys that parse and the
	 * getters use.
	 */
	public void setActivityLevel(int activityLevel) {
		values.put(Properties.ACTIVITY_LEVEL, activityLevel);
	}

	public void setBodyFat(String bodyFat) {
		values.put(Properties.BODY_FAT, bodyFat);
	}

	public void setBodyFatJudgement(int bodyFatJudgement) {
		values.put(Properties.BODY_FAT_JUDGEMENT, bodyFatJudgement);
	}

	public void setBodyMassIndex(String bodyMassIndex) {
		values.put(Properties.BODY_MASS_INDEX, bodyMassIndex);
	}

	public void setBodyMassIndexJudgement(int bodyMassIndexJudgement) {
		values.put(Properties.BODY_MASS_INDEX_JUDGE, bodyMassIndexJudgement);
	}

	/**
	 * Replaces the whole calendar time, overriding anything the date and time tags set.
	 */
	public void setDate(Date date) {
		calendar.setTime(date);
	}

	public void setFigure(int figure) {
		values.put(Properties.FIGURE, figure);
	}

	public void setHeight(String height) {
		values.put(Properties.HEIGHT, height);
	}

	public void setStrideLengthRunning(String strideLengthRunning) {
		values.put(Properties.STRIDE_LENGTH_RUNNING, strideLengthRunning);
	}

	public void setStrideLengthWalking(String strideLengthWalking) {
		values.put(Properties.STRIDE_LENGTH_WALKING, strideLengthWalking);
	}

	public void setWeight(String weight) {
		values.put(Properties.WEIGHT, weight);
	}

}
