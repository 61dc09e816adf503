/*
 * Holds a user profile and converts it to and from a device byte format in which every field is a
 * 16-bit tag followed by its value. Most fields live as Integer or String entries in one map keyed
 * by field name, while the unit and the two Calendars are separate fields. parse builds a new
 * instance tag by tag and returns null on an IOException or an unsupported tag. encode writes a
 * fixed tag sequence whose tail depends on the service number. TNTUserTag holds the tag codes both
 * directions share.
 */
package jp.co.synonor.comm.ble;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.synonor.comm.ble.log.ErrorLogger;

/**
 * ユーザ情報構造体
 */
public class TNTUserInformation {

	/**
	 * Area codes for setArea; encode writes them as one byte, so MACHINE goes out as 0xFE and
	 * UNKNOWN (-1) as 0xFF. HOKKAIDO through OKINAWA are aliases of AREA_A0 through AREA_A4.
	 */
	public static class TNTArea {

		/**
		 * 北海道(A0)を表します。
		 */
		public static final int AREA_A0 = 0x00;

		/**
		 * 東北(A1)を表します。
		 */
		public static final int AREA_A1 = 0x01;

		/**
		 * 本州(A2)を表します。
		 */
		public static final int AREA_A2 = 0x02;

		/**
		 * 九州(A3)を表します。
		 */
		public static final int AREA_A3 = 0x03;

		/**
		 * 沖縄(A4)を表します。
		 */
		public static final int AREA_A4 = 0x04;

		/**
		 * エリアA5を表します。
		 */
		public static final int AREA_A5 = 0x05;

		/**
		 * エリアA6を表します。
		 */
		public static final int AREA_A6 = 0x06;

		/**
		 * エリアA7を表します。
		 */
		public static final int AREA_A7 = 0x07;

		/**
		 * エリアA8を表します。
		 */
		public static final int AREA_A8 = 0x08;

		/**
		 * エリアA9を表します。
		 */
		public static final int AREA_A9 = 0x09;

		/**
		 * エリアが未指定であることを表します。
		 */
		public static final int UNKNOWN = -1;

		/**
		 * エリアがマシンであることを表します。
		 */
		public static final int MACHINE = 254;

		public static final int HOKKAIDO = AREA_A0;

		public static final int TOHOKU = AREA_A1;

		public static final int HONSHU_SHIKOKU = AREA_A2;

		public static final int KYUSHU = AREA_A3;

		public static final int OKINAWA = AREA_A4;

		/**
		 * コンストラクタ
		 */
		private TNTArea() { }
	}

	/**
	 * Body type codes for setFigure. Because getInt returns 0 for a missing key, an unset figure
	 * reads and encodes as NORMAL.
	 */
	public static class TNTFigure {

		public static final int NORMAL = 0;

		public static final int ATHLETE = 1;

		/**
		 * コンストラクタ
		 */
		private TNTFigure() { }
	}

	/**
	 * Gender codes for setGender. An unset gender reads and encodes as 0, the same as MALE.
	 */
	public static class TNTGender {

		public static final int MALE = 0;

		public static final int FEMALE = 1;

		/**
		 * コンストラクタ
		 */
		private TNTGender() { }
	}

	/**
	 * Raw map holding Integer values for the int fields and String values for the text fields.
	 * getInt and getValue cast on read, so each key must keep the type its getter expects.
	 */
	private final Map values = new LinkedHashMap();

	/**
	 * A single unit code shared by every unit getter and sent as a 32-bit value by encode; it
	 * stays 0 unless set.
	 */
	private int unit = 0;

	private final Calendar date;

	private final Calendar dateOfBirth;

	/**
	 * コンストラクタ
	 */
	public TNTUserInformation() {
		// Base for parse: DATE_YMD and TIME are added to 2000-01-01 00:00:00.000 as offsets.
		date = Calendar.getInstance();
		// clear() also zeroes milliseconds, which set() alone would leave at the current time's
		// value.
		date.clear();
		date.set(2000, 0, 1, 0, 0, 0);
		dateOfBirth = Calendar.getInstance();
		dateOfBirth.clear();
		// The base is 1900-01-01 (month 0 is January). parse adds the day count minus one, so a
		// count of 32 gives 1900-02-01.
		dateOfBirth.set(1900, 0, 1, 0, 0, 0);
	}

	private String getValue(String key) {
		return (String) values.get(key);
	}

	/**
	 * Returns null for null input. A field the bytes never mention keeps its default. A repeated
	 * map tag overwrites the earlier value, but a repeated DATE_YMD, TIME or BIRTHDAY adds its
	 * offset a second time.
	 */
	static TNTUserInformation parse(byte[] value) {
		TNTUserInformation usr = null;
		if (value != null) {
			usr = new TNTUserInformation();
			ByteArrayInputStream stream = new ByteArrayInputStream(value);
			int tag;

			try {
				while (stream.available() > 0) {
					switch ((tag = BtUtil.readUInt16(stream))) {
					case TNTUserTag.WEIGHT:
						usr.setWeight(BtUtil.readDecimalVersion(stream));
						break;
					case TNTUserTag.BODY_FAT:
						usr.setBodyFat(BtUtil.readDecimalVersion(stream));
						break;
					case TNTUserTag.NICKNAME:
						// The nickname always takes exactly five bytes on the wire.
						usr.setNickname(BtUtil.readString(stream, 5));
						break;
					case TNTUserTag.FIGURE:
						// ByteArrayInputStream.read returns -1 rather than throwing when the bytes
						// run out, so a one-byte field cut off at the end stores -1.
						usr.setFigure(stream.read());
						break;
					case TNTUserTag.DATE_YMD:
						// Calendar.add carries into month and year: a day count of 31 gives
						// 2000-02-01, and DATE_YMD and TIME may arrive in either order.
						usr.date.add(Calendar.DAY_OF_YEAR,
								BtUtil.readUInt16(stream));
						break;
					case TNTUserTag.BIRTHDAY:
						usr.dateOfBirth.add(Calendar.DAY_OF_YEAR,
								BtUtil.readUInt16(stream) - 1);
						break;
					case TNTUserTag.GENDER:
						usr.setGender(stream.read());
						break;
					case TNTUserTag.ACTIVITY_LEVEL:
						usr.setActivityLevel(stream.read());
						break;
					case TNTUserTag.TIME:
						// the value counts half seconds
						usr.date.add(Calendar.SECOND,
								BtUtil.readUInt24(stream) / 2);
						break;
					case TNTUserTag.STRIDE_LENGTH_WALKING:
						usr.setStrideLengthWalking(BtUtil.readVersion(stream));
						break;
					case TNTUserTag.STRIDE_LENGTH_RUNNING:
						usr.setStrideLengthRunning(BtUtil.readVersion(stream));
						break;
					case TNTUserTag.STEPS_DISTINCTION_LEVEL:
						usr.setStepsDistinctionLevel(stream.read());
						break;
					case TNTUserTag.HEIGHT:
						usr.setHeight(BtUtil.readVersion(stream));
						break;
					case TNTUserTag.TARE:
						usr.setTare(BtUtil.readDecimalVersion(stream));
						break;
					case TNTUserTag.AREA:
						usr.setArea(stream.read());
						break;
					case TNTUserTag.UNIT:
						usr.setUnit(BtUtil.readUInt32(stream));
						break;
					default:
						// Tags this switch does not handle are skipped only if TagSkipper knows
						// them; any other tag aborts the whole parse. The message shows the tag in
						// hex, for example "6A99".
						if (TagSkipper.isSupportedTag(tag)) {
							TagSkipper.skipValue(stream);
						} else {
							throw new IllegalStateException(String.format(
									"found unsupported tag: %02X", tag));
						}
					}
				}
			} catch (IOException e) {
				// Both exception kinds discard the partly filled object, so callers get either a
				// complete parse or null.
				ErrorLogger.log(e, "failed to parse user information");
				usr = null;
			} catch (IllegalStateException e) {
				ErrorLogger.log(e, "failed to parse user information");
				usr = null;
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return usr;
	}

	/**
	 * Writes the mid byte, then DATE_YMD, TIME, NICKNAME, BIRTHDAY and GENDER. Service 0 adds
	 * FIGURE, HEIGHT, ACTIVITY_LEVEL, TARE, UNIT and AREA. Service 1 adds HEIGHT, WEIGHT,
	 * BODY_FAT, both stride lengths and STEPS_DISTINCTION_LEVEL. Any other service stops after
	 * GENDER. Unset fields are sent as 0, and an IOException yields null.
	 */
	static byte[] encode(int mid, TNTUserInformation usr, int service) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// header
			stream.write(mid);

			// date
			BtUtil.writeUInt16(TNTUserTag.DATE_YMD, stream);
			BtUtil.writeUInt16(BtUtil.daysSince2000(usr.date.getTime()), stream);

			// time
			BtUtil.writeUInt16(TNTUserTag.TIME, stream);
			BtUtil.writeUInt24(BtUtil.timeOfDayHalfSeconds(usr.date.getTime()),
					stream);

			// name
			BtUtil.writeUInt16(TNTUserTag.NICKNAME, stream);
			// A fixed five-byte field padded with zeros. A null nickname sends five zero bytes,
			// and "Bob" sends B, o, b, 0, 0.
			byte[] name = new byte[5];
			Arrays.fill(name, (byte) 0);
			if (usr.getNickname() != null) {
				int length = Math.min(usr.getNickname().length(), 5);
				System.arraycopy(usr.getNickname().substring(0, length)
						.getBytes(), 0, name, 0, length);
			}
			stream.write(name, 0, 5);

			// birthday
			BtUtil.writeUInt16(TNTUserTag.BIRTHDAY, stream);
			BtUtil.writeUInt16(BtUtil.daysSince1900(usr.dateOfBirth.getTime()),
					stream);

			// gender
			int gender = 0;
			if (usr.values.containsKey("Gender")) {
				gender = usr.getGender();
			}
			BtUtil.writeUInt16(TNTUserTag.GENDER, stream);
			stream.write(gender);

			// This service number alone decides which tags follow the common block.
			if (service == 0) {
				// figure
				int figure = 0;
				if (usr.values.containsKey("Figure")) {
					figure = usr.getFigure();
				}
				BtUtil.writeUInt16(TNTUserTag.FIGURE, stream);
				stream.write(figure);

				// height
				int height = 0;
				if (usr.values.containsKey("Height")) {
					try {
						// Sent in tenths and rounded: "170.5" becomes 1705. Unparseable text
						// sends 0, and negatives are clamped to 0.
						height = Math.round(Float.valueOf(usr.getHeight()) * 10);
					} catch (NumberFormatException e) {
						height = 0;
					}
				}
				BtUtil.writeUInt16(TNTUserTag.HEIGHT, stream);
				BtUtil.writeUInt16(Math.max(0, height), stream);

				// activity level
				int activity_level = 0;
				if (usr.values.containsKey("ActivityLevel")) {
					activity_level = usr.getActivityLevel();
				}
				BtUtil.writeUInt16(TNTUserTag.ACTIVITY_LEVEL, stream);
				stream.write(activity_level);

				// tare
				int tare = 0;
				if (usr.values.containsKey("Tare")) {
					try {
						// Tare is sent in hundredths, with Math.round(float) rounding half up:
						// "61.5" becomes 6150, and "0.125" becomes 12.5, which rounds to 13.
						tare = Math.round(Float.valueOf(usr.getTare()) * 100);
					} catch (NumberFormatException e) {
						tare = 0;
					}
				}
				BtUtil.writeUInt16(TNTUserTag.TARE, stream);
				BtUtil.writeUInt16(Math.max(0, tare), stream);

				// unit
				BtUtil.writeUInt16(TNTUserTag.UNIT, stream);
				// The unit is always written, even when it was never set.
				BtUtil.writeUInt32(usr.getUnit(), stream);

				// area
				int area = 0;
				// An unset area is sent as 0, the same code as AREA_A0.
				if (usr.values.containsKey("Area")) {
					area = usr.getArea();
				}
				BtUtil.writeUInt16(TNTUserTag.AREA, stream);
				stream.write(area);

			} else if (service == 1) {
				// height
				int height = 0;
				if (usr.values.containsKey("Height")) {
					try {
						height = Math.round(Float.valueOf(usr.getHeight()) * 10);
					} catch (NumberFormatException e) {
						height = 0;
					}
				}
				BtUtil.writeUInt16(TNTUserTag.HEIGHT, stream);
				BtUtil.writeUInt16(Math.max(0, height), stream);

				// goal_weight
				int goal_weight = 0;
				if (usr.values.containsKey("Weight")) {
					try {
						// Weight and body fat are sent in hundredths: "55.25" becomes 5525.
						goal_weight = Math.round(Float.valueOf(usr.getWeight()) * 100);
					} catch (NumberFormatException e) {
						goal_weight = 0;
					}
				}
				BtUtil.writeUInt16(TNTUserTag.WEIGHT, stream);
				BtUtil.writeUInt16(Math.max(0, goal_weight), stream);

				// goal_body_fat
				int goal_body_fat = 0;
				if (usr.values.containsKey("BodyFat")) {
					try {
						goal_body_fat = Math.round(Float.valueOf(usr.getBodyFat()) * 100);
					} catch (NumberFormatException e) {
						goal_body_fat = 0;
					}
				}
				BtUtil.writeUInt16(TNTUserTag.BODY_FAT, stream);
				BtUtil.writeUInt16(Math.max(0, goal_body_fat), stream);

				// Stride Length Walking
				int stride_length_walking = 0;
				if (usr.values.containsKey("StrideLengthWalking")) {
					try {
						// Stride lengths are sent in tenths: "72.5" becomes 725.
						stride_length_walking = Math.round(Float
								.valueOf(usr.getStrideLengthWalking()) * 10);
					} catch (NumberFormatException e) {
						stride_length_walking = 0;
					}
				}
				BtUtil.writeUInt16(TNTUserTag.STRIDE_LENGTH_WALKING, stream);
				BtUtil.writeUInt16(Math.max(0, stride_length_walking), stream);

				// Stride Length Running
				int stride_length_running = 0;
				if (usr.values.containsKey("StrideLengthRunning")) {
					try {
						stride_length_running = Math.round(Float
								.valueOf(usr.getStrideLengthRunning()) * 10);
					} catch (NumberFormatException e) {
						stride_length_running = 0;
					}
				}
				BtUtil.writeUInt16(TNTUserTag.STRIDE_LENGTH_RUNNING, stream);
				BtUtil.writeUInt16(Math.max(0, stride_length_running), stream);

				// steps distinction level
				int steps_distinction_level = 0;
				if (usr.values.containsKey("StepsDistinctionLevel")) {
					steps_distinction_level = usr.getStepsDistinctionLevel();
				}
				BtUtil.writeUInt16(TNTUserTag.STEPS_DISTINCTION_LEVEL, stream);
				// A negative level is sent as 0; the level goes out as a single byte.
				stream.write(Math.max(0, steps_distinction_level));
			}

			return stream.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private int getInt(String key) {
		// A missing key reads as 0, so the int getters cannot tell an unset field from one set to
		// 0.
		return values.containsKey(key) ? (Integer) values.get(key) : 0;
	}

	/**
	 * 活動レベルを取得します。
	 *
	 * @return 活動レベル
	 */
	public int getActivityLevel() {
		return getInt("ActivityLevel");
	}

	/**
	 * 計測エリアを取得します。
	 *
	 * @return 計測エリア
	 * @see TNTArea
	 */
	public int getArea() {
		return getInt("Area");
	}

	/**
	 * 体脂肪率を取得します。
	 *
	 * @return 体脂肪率
	 */
	public String getBodyFat() {
		return getValue("BodyFat");
	}

	/**
	 * 体脂肪率の単位を取得します。
	 *
	 * @return 体脂肪率の単位
	 * @see TNTUnit#getRatioUnit(int)
	 */
	public String getBodyFatUnit() {
		// Every unit getter derives from the single unit field, so setUnit changes all reported
		// units at once.
		return TNTUnit.getRatioUnit(unit);
	}

	/**
	 * ユーザの計測日時を取得します。
	 *
	 * @return ユーザの計測日時
	 */
	public Date getDate() {
		// Calendar.getTime builds a new Date on each call, so changing the returned Date does not
		// change this object.
		return date.getTime();
	}

	/**
	 * 生年月日を取得します。
	 *
	 * @return 生年月日
	 */
	public Date getDateOfBirth() {
		return dateOfBirth.getTime();
	}

	/**
	 * 体型を取得します。
	 *
	 * @return 体型
	 * @see TNTFigure
	 */
	public int getFigure() {
		return getInt("Figure");
	}

	/**
	 * 性別を取得します。
	 *
	 * @return 性別
	 * @see TNTGender
	 */
	public int getGender() {
		return getInt("Gender");
	}

	/**
	 * 身長を取得します。
	 *
	 * @return 身長
	 */
	public String getHeight() {
		return getValue("Height");
	}

	/**
	 * 身長の単位を取得します。
	 *
	 * @return 身長の単位
	 */
	public String getHeightUnit() {
		return TNTUnit.getLengthUnit(unit);
	}

	/**
	 * ニックネームを取得します。
	 *
	 * @return ニックネーム
	 */
	public String getNickname() {
		return getValue("Nickname");
	}

	/**
	 * 歩数に含める歩幅範囲を取得します。
	 *
	 * @return 歩数に含める歩幅範囲
	 */
	public int getStepsDistinctionLevel() {
		return getInt("StepsDistinctionLevel");
	}

	/**
	 * ランニング時の歩幅を取得します。
	 *
	 * @return ランニング時の歩幅
	 */
	public String getStrideLengthRunning() {
		return getValue("StrideLengthRunning");
	}

	/**
	 * ランニング時の歩幅の単位を取得します。
	 *
	 * @return ランニング時の歩幅の単位
	 */
	public String getStrideLengthRunningUnit() {
		return TNTUnit.getLengthUnit(unit);
	}

	/**
	 * 歩行時の歩幅を取得します。
	 *
	 * @return 歩行時の歩幅
	 */
	public String getStrideLengthWalking() {
		return getValue("StrideLengthWalking");
	}

	/**
	 * 歩行時の歩幅の単位を取得します。
	 *
	 * @return 歩行時の歩幅の単位
	 */
	public String getStrideLengthWalkingUnit() {
		return TNTUnit.getLengthUnit(unit);
	}

	/**
	 * 風袋を取得します。
	 *
	 * @return 風袋
	 */
	public String getTare() {
		return getValue("Tare");
	}

	/**
	 * 風袋の単位を取得します。
	 *
	 * @return 風袋の単位
	 */
	public String getTareUnit() {
		return TNTUnit.getWeightUnit(unit);
	}

	/**
	 * ユーザ情報の単位を取得します。
	 *
	 * @return ユーザ情報の単位
	 */
	public int getUnit() {
		return unit;
	}

	/**
	 * 体重を取得します。
	 *
	 * @return 体重
	 */
	public String getWeight() {
		return getValue("Weight");
	}

	/**
	 * 体重の単位を取得します。
	 *
	 * @return 体重の単位
	 * @see TNTUnit#getWeightUnit(int)
	 */
	public String getWeightUnit() {
		return TNTUnit.getWeightUnit(unit);
	}

	/**
	 * 活動レベルを設定します。
	 *
	 * @param value 活動レベル
	 */
	public void setActivityLevel(int value) {
		values.put("ActivityLevel", value);
	}

	/**
	 * 計測エリアを設定します。
	 *
	 * @param value 計測エリア
	 * @see TNTArea
	 */
	public void setArea(int value) {
		values.put("Area", value);
	}

	/**
	 * 体脂肪率を設定します。
	 *
	 * @param value 体脂肪率
	 */
	public void setBodyFat(String value) {
		values.put("BodyFat", value);
	}

	/**
	 * 計測日時
	 *
	 * @param value 計測日時
	 */
	public void setDate(Date value) {
		// Replaces the whole instant, including any offsets parse added; only the Date's
		// millisecond value is copied.
		date.setTime(value);
	}

	/**
	 * 生年月日
	 *
	 * @param value 生年月日
	 */
	public void setDateOfBirth(Date value) {
		dateOfBirth.setTime(value);
	}

	/**
	 * 体型を設定します。
	 *
	 * @param value 体型
	 * @see TNTFigure
	 */
	public void setFigure(int value) {
		values.put("Figure", value);
	}

	/**
	 * 性別を設定します。
	 *
	 * @param value 性別
	 * @see TNTGender
	 */
	public void setGender(int value) {
		values.put("Gender", value);
	}

	/**
	 * 身長を設定します。
	 *
	 * @param value 身長
	 */
	public void setHeight(String value) {
		values.put("Height", value);
	}

	/**
	 * ニックネームを設定します。
	 *
	 * @param value ニックネーム
	 */
	public void setNickname(String value) {
		values.put("Nickname", value);
	}

	/**
	 * 歩数に含める歩幅範囲を設定します。
	 *
	 * @param value 歩数に含める歩幅範囲
	 */
	public void setStepsDistinctionLevel(int value) {
		values.put("StepsDistinctionLevel", value);
	}

	/**
	 * ランニング時の歩幅を設定します。
	 *
	 * @param value ランニング時の歩幅
	 */
	public void setStrideLengthRunning(String value) {
		values.put("StrideLengthRunning", value);
	}

	/**
	 * 歩行時の歩幅を設定します。
	 *
	 * @param value 歩行時の歩幅
	 */
	public void setStrideLengthWalking(String value) {
		values.put("StrideLengthWalking", value);
	}

	/**
	 * 風袋を設定します。
	 *
	 * @param value 風袋
	 */
	public void setTare(String value) {
		values.put("Tare", value);
	}

	/**
	 * ユーザ情報の単位を設定します。
	 *
	 * @param value ユーザ情報の単位
	 */
	public void setUnit(int value) {
		// The unit is kept outside the values map, so encode always has a value to write.
		unit = value;
	}

	/**
	 * 体重を設定します。
	 *
	 * @param value 体重
	 */
	public void setWeight(String value) {
		values.put("Weight", value);
	}
}

/**
 * ユーザ情報のタグ定義
 */
class TNTUserTag {
	public static final int WEIGHT = 0x6021;

	public static final int BODY_FAT = 0x6022;

	public static final int NICKNAME = 0x6A3D;

	public static final int FIGURE = 0x6A38;

	public static final int DATE_YMD = 0x6A32;

	public static final int BIRTHDAY = 0x6A3C;

	public static final int GENDER = 0x6A37;

	public static final int ACTIVITY_LEVEL = 0x6A3B;

	public static final int TIME = 0x6A33;

	public static final int STRIDE_LENGTH_WALKING = 0x633A;

	public static final int STRIDE_LENGTH_RUNNING = 0x633B;

	public static final int STEPS_DISTINCTION_LEVEL = 0x633C;

	public static final int HEIGHT = 0x6A3E;

	public static final int TARE = 0x604F;

	public static final int AREA = 0x6A13;

	public static final int UNIT = 0x6A15;
}
