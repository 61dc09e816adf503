package com.melvinia.anyline.iso7064;

/**
 * Pure System calculator according to ISO/IEC 7064.
 * This class is abstract; use {@link Mod37_2}, {@link Mod11_2},
 * {@link Mod97_10}, {@link Mod661_26} or {@link Mod1271_36}.
 */

public abstract class PureSystemCalculator {

    protected abstract boolean isDoubleCheckDigit();
    protected abstract int getRadix();
    protected abstract int getModulus();
    protected abstract String getCharacterSet();

    /**
     * Verifies an input string to fit the ISO 7064 standard.
     * @param input the input string including its check digits
     * @return true if ISO 7064 compliant. input is case insensitive
     *              if the character set allows case insensitivity.
     */
    public boolean verify(String input) {
        // Upper-casing makes lowercase letters match the character set; a null input throws.
        input = input.toUpperCase();
        int checkDigitLength = isDoubleCheckDigit() ? 2 : 1;
        // Input must have at least one character besides the check digits.
        if ( input.length() <= checkDigitLength ) return false;
        String inputWithoutCheckDigits = input.substring( 0
                , input.length() - checkDigitLength );
        // Recomputing and comparing the whole string also rejects invalid characters, since
        // compute then returns null.
        return input.equals(compute(inputWithoutCheckDigits));
    }

    /**
     * Appends one or two check digits, depending on the implementation,
     * to the input string, according to ISO 7064.
     * @param input the input string. Must NOT contain check digits.
     * @return the input string with valid check digits appended, or null
     *              if the input string contains non valid characters for
     *              the implementation.
     */
    public String compute(String input) {
        input = input.toUpperCase();
        int modulus = getModulus();
        int radix = getRadix();
        String characterSet = getCharacterSet();
        boolean doubleCheckDigit = isDoubleCheckDigit();

        int codeword = 0;
        for ( int i = 0; i < input.length(); ++i ) {
            char character = input.charAt(i);
            int valueBase10 = characterSet.indexOf(character);
            if ( valueBase10 < 0 ) {
                return null;
            }
            // Each character's index in the set is its value; the running value stays below the
            // modulus, so int cannot overflow.
            codeword = ( codeword + valueBase10 ) * radix % modulus;
        }

        if ( doubleCheckDigit ) {
            // one more step for the second check digit position
            codeword = ( codeword * radix ) % modulus;
        }
        // Chooses the check value so the whole string with check digits reduces to 1 mod the
        // modulus. For Mod 11,2 with "0": codeword 0 gives (11-0+1)%11 = 1, so the result is "01".
        codeword = ( modulus - codeword + 1 ) % modulus;

        if ( doubleCheckDigit ) {
            String checkDigits = "";
            // Splits the check value into two radix digits, high digit first; for Mod 97,10 a
            // value of 42 yields "42".
            int firstCheckDigitBase10 = codeword % radix;
            int secondCheckDigitBase10 = ( codeword - firstCheckDigitBase10 ) / radix;
            checkDigits += characterSet.charAt(secondCheckDigitBase10);
            checkDigits += characterSet.charAt(firstCheckDigitBase10);
            return input + checkDigits;
        } else {
            String checkDigit = String.valueOf(characterSet.charAt(codeword));
            return input + checkDigit;
        }
    }

}
