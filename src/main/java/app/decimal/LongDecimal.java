package app.decimal;

/**
 * LongDecimal
 * A high-precision decimal arithmetic class.
 */
public final class LongDecimal {
    // These constants hold special significance for this class.
    private static final LongDecimal NAN = new LongDecimal(Long.MAX_VALUE, Long.MAX_VALUE);
    /**
     * Each constant is the mantissa times ten to the power of the exponent, so this holds
     * 1.732050807568877294.
     */
    private static LongDecimal SQRT3 = new LongDecimal(1732050807568877294L, -18L);
    /**
     * The mantissa has 19 digits and exponent -18, giving 3.141592653589793238.
     */
    private static LongDecimal PI = new LongDecimal(3141592653589793238L, -18L);
    /**
     * The no-argument constructor sets mantissa and exponent to 0, so zero is always stored as 0
     * with exponent 0.
     */
    private static LongDecimal ZERO = new LongDecimal();
    /**
     * The value passed here is ignored: this constructor always builds one.
     */
    private static LongDecimal ONE = new LongDecimal(1L);

    // The following constants must be initialized after the ones
    // above, since they are derived from PI.
    private static LongDecimal HALF_PI = PI.divideByLong(2);
    /**
     * Static fields are initialized in textual order, so HALF_PI must already be assigned before
     * this line runs.
     */
    private static LongDecimal SIXTH_PI = HALF_PI.divideByLong(3);
    private static LongDecimal TWELFTH_PI = SIXTH_PI.divideByLong(2);

    /**
     * The value is mantissa times ten to the power of exponent; a zero mantissa always goes with
     * exponent 0.
     */
    private long mantissa;
    private long exponent;

    // This factor is used to prevent overflows when aligning the
    // scale of two operands: a mantissa below this limit can safely
    // be scaled up by ten, otherwise the other operand is scaled down.
    private long scaleLimit = 92233720368547758L;

    // Primary constructor: blank
    public LongDecimal() {
        // indicates zero
        this.exponent = 0L;
        this.mantissa = 0L;
    }

    // convenience constructor: always creates the value one
    private LongDecimal(long v) {
        // The argument v is never read.
        this.mantissa = 1L;
        this.exponent = 0L;
    }

    // Create a new LongDecimal using the supplied field values.
    public LongDecimal(long m, long e) {
        this.mantissa = m;
        // Zero is forced to exponent 0 so the fast path in equalsValue sees every zero as equal.
        if(this.mantissa == 0) {
            // indicates zero
            this.exponent = 0L;
        } else {
            this.exponent = e;
        }
    }
  
    // return a new LongDecimal with a value derived from another.
    private LongDecimal(LongDecimal v) {
        this.mantissa = v.mantissa;
        if(this.mantissa == 0) {
            this.exponent = 0L;
        } else {
            this.exponent = v.exponent;
        }
    }

    // Convert to a SCIENTIFIC format string for decimals with a very
    // large exponent, or else produce a regular decimal form.
    public final String toString() {
        // NaN is a mantissa and exponent pair that both equal Long.MAX_VALUE, and the check must
        // come before normalize changes them.
        if(this.mantissa == LongDecimal.NAN.mantissa
           && this.exponent == LongDecimal.NAN.exponent) {
            return "NaN";
        }
        // normalize changes this object in place, so printing removes trailing zero digits from
        // the stored mantissa.
        normalize();
        String b = Long.toString(mantissa);
        boolean negative = false;
        int len = b.length();
        if(this.mantissa < 0) {
            negative = true;
            // The sign is taken off here and added back at the end, so the digit-placement code
            // only handles unsigned digits.
            b = b.substring(1, len);
            len--;
        }

        StringBuffer out = new StringBuffer();
        if(exponent < 0) {
            int e = (int) Math.abs(exponent);
            // For example, digits "12345" with exponent -2 give "123.45"; digits "5" with exponent
            // -3 give "0.005".
            if(e < len) {
                out.append(b.substring(0, len-e));
                out.append(".");
                out.append(b.substring(len-e));
            } else {
                out.append(b);
                int digs = 0;
                while(digs < (e-len)) {
                    out.insert(0, "0");
                    digs++;
                }
                out.insert(0, "0.");
            }
        } else {
            // Scientific form is used once the integer would have more than 6 digits, for example
            // 12 with exponent 5 prints as "1.2E6".
            if((len + exponent) > 6) {
                out.append(b.charAt(0));
                if(b.length() > 1) {
                    out.append(".");
                    out.append(b.substring(1));
                } else {
                    out.append(".0");
                }
                // The printed exponent counts the digits after the first, so 12345 with exponent 3
                // gives E7.
                out.append("E").append(len-1+exponent);
            } else {
                out.append(b);
                for(int p = 0; p < exponent; p++) {
                    out.append("0");
                }
            }
        }

        String result = out.toString();
        if(negative) {
            result = "-" + result;
        }

        return result;
    }

    //MANUAL PRIMITIVE MATHEMATICS

    // this method uses arbitrary-scale integer math to add two number
    private LongDecimal add(LongDecimal rhs) {
        // This fast path returns a copy so the caller never gets this object itself.
        if(rhs.equalsValue(LongDecimal.ZERO)) {
            return new LongDecimal(this);
        }
        long resultExponent;
        long lhsExponent = this.exponent;
        long rhsExponent = rhs.exponent;
        long lhsMantissa = this.mantissa;
        long rhsMantissa = rhs.mantissa;

        // Ensure that both operands are at the same scale
        // (exponent)!
        while(lhsExponent != rhsExponent) {
            // here the operands are different in scale
            if(lhsExponent > rhsExponent) {
                // LHS more digits than RHS
                if(Math.abs(lhsMantissa) < this.scaleLimit) {
                    // LHS high enough!  safe to scale up
                    lhsMantissa = lhsMantissa * 10;
                    // Scaling the larger-exponent side up by ten keeps the value exact; once it
                    // nears the long limit, the other side is divided instead and loses its low
                    // digit.
                    lhsExponent--;
                } else {
                    // However, right hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    rhsMantissa = rhsMantissa / 10;
                    rhsExponent++;
                }
            } else if(lhsExponent < rhsExponent) {
                // RHS more digits than LHS
                if(Math.abs(rhsMantissa) < this.scaleLimit) {
                    // RHS high enough!  safe to scale up
                    rhsMantissa = rhsMantissa * 10;
                    rhsExponent--;
                } else {
                    // However, left hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    lhsMantissa = lhsMantissa / 10;
                    lhsExponent++;
                }
            }
        }
    
        // make sure there's no overflow
        if((lhsMantissa > 0 && rhsMantissa > (Long.MAX_VALUE - lhsMantissa))
           || (lhsMantissa < 0 && rhsMantissa < (Long.MIN_VALUE - lhsMantissa))) {
            // overflow
            lhsMantissa = (lhsMantissa / 10);
            // Both mantissas were divided by ten, so one exponent step covers both of them.
            lhsExponent++;
            rhsMantissa = (rhsMantissa / 10);
        }

        // If the sum still overflows after one step of scaling down, the result is NaN and is
        // never wrapped.
        if((lhsMantissa > 0 && rhsMantissa > (Long.MAX_VALUE - lhsMantissa))) {
            // overflow!
            return new LongDecimal(LongDecimal.NAN);
        }

        if((lhsMantissa < 0 && rhsMantissa < (Long.MIN_VALUE - lhsMantissa))) {
            // overflow!
            return new LongDecimal(LongDecimal.NAN);
        }

        resultExponent = lhsExponent;
        long resultMantissa = lhsMantissa + rhsMantissa;

        return new LongDecimal(resultMantissa, resultExponent);
    }

    // this method uses arbitrary-scale integer math to subtract two numbers
    private LongDecimal subtract(LongDecimal rhs) {
        if(rhs.equalsValue(LongDecimal.ZERO)) {
            // Subtracting zero returns a new instance with the same fields.
            return new LongDecimal(this.mantissa, this.exponent);
        } else {
            // subtraction made easy: simply take the addition of one
            // operand's inverse with the other operand!
            LongDecimal inv = new LongDecimal(-rhs.mantissa, rhs.exponent);
            // Negating Long.MIN_VALUE gives Long.MIN_VALUE again, so that mantissa keeps its sign
            // here.
            return add(inv);
        }
    }

    // this method uses arbitrary-scale integer math to multiply two numbers
    // by some non-scaled factor (no exponent)
    private LongDecimal multiplyByLong(long multiplicand) {
        LongDecimal m = new LongDecimal(multiplicand, 0L);
        return multiply(m);
    }
    
    // this method uses arbitrary-scale integer math to multiply two numbers
    // by one another, each with an arbitrary scale (exponent)
    private LongDecimal multiply(LongDecimal factor) {
        if(factor.equalsValue(LongDecimal.ZERO)
           || this.equalsValue(LongDecimal.ZERO)) {
            // Zero is checked before anything else, so the overflow loop below never divides by a
            // zero mantissa.
            return new LongDecimal(LongDecimal.ZERO);
        }
        if(factor.equalsValue(LongDecimal.ONE)) {
            return new LongDecimal(this);
        }

        // cross-multiply mantissas; the work is done on copies, so neither operand is changed
        long lhsMantissa = this.mantissa;
        long lhsExponent = this.exponent;
        long rhsMantissa = factor.mantissa;
        long rhsExponent = factor.exponent;
        boolean lhsNegative = false;
        if(lhsMantissa < 0) {
            lhsNegative = true;
            lhsMantissa = -lhsMantissa;
        }
        boolean rhsNegative = false;
        if(rhsMantissa < 0) {
            rhsNegative = true;
            rhsMantissa = -rhsMantissa;
        }

        // The larger mantissa is divided by ten until the product fits in a long, and each
        // division raises its exponent by one.
        while(true) {
            // check against long max for overflow
            if(rhsMantissa > lhsMantissa) {
                // For example, 10^12 times 10^10 is too large, so the factor is cut to 10^6 and
                // its exponent goes up by 4.
                if((Long.MAX_VALUE / lhsMantissa) < rhsMantissa) {
                    rhsMantissa = rhsMantissa / 10;
                    rhsExponent++;
                    continue;
                }
            } else {
                if((Long.MAX_VALUE / rhsMantissa) < lhsMantissa) {
                    lhsMantissa = lhsMantissa / 10;
                    lhsExponent++;
                    continue;
                }
            }
            break;
        }
    
        if(lhsNegative) {
            lhsMantissa = -lhsMantissa;
        }
        if(rhsNegative) {
            rhsMantissa = -rhsMantissa;
        }

        // compute the exponent and mantissa of the new number
        long resultExponent = lhsExponent + rhsExponent;
        // After the loop, the product of the two magnitudes is no more than Long.MAX_VALUE.
        long resultMantissa = lhsMantissa * rhsMantissa;

        // create a new instance of this class using the result
        // values and return the result
        return new LongDecimal(resultMantissa, resultExponent);
    }

    // this method uses arbitrary-scale integer math to divide two numbers,
    // one being an integer
    private LongDecimal divideByLong(long divisor) {
        LongDecimal d = new LongDecimal(divisor, 0L);
        return divide(d);
    }

    // this method uses arbitrary-scale integer math to divide two numbers
    // by one another, each with an arbitrary scale (exponent)
    private LongDecimal divide(LongDecimal divisor) {
        if(divisor.equalsValue(LongDecimal.ONE)) {
            return new LongDecimal(this);
        }
        long resultExponent;
        long lhsExponent = this.exponent;
        long rhsExponent = divisor.exponent;
        long divisorMantissa = divisor.mantissa;
        // Division by zero returns NaN instead of throwing an exception.
        if(divisorMantissa == 0) {
            // division by zero gives NaN
            return new LongDecimal(NAN);
        }

        long dividendMantissa = this.mantissa;
        if(dividendMantissa == 0) {
            // Zero!
            return new LongDecimal(LongDecimal.ZERO);
        }
        
        // This is long division in base ten: each pass adds one quotient digit, and the remainder
        // is scaled by ten for the next digit.
        long total = 0;
        
        while(true) {
            // For example, 1/3 gives 0, then 3, then 33, and so on, with lhsExponent dropping by
            // one each time.
            total = total + (dividendMantissa / divisorMantissa);
            dividendMantissa = dividendMantissa % divisorMantissa;
            if(dividendMantissa == 0) {
                // divides evenly (integer result)!
                break;
            }
            // The loop stops once another times-ten step could overflow total, so the quotient is
            // cut off instead of rounded.
            if(Math.abs(total) > (Long.MAX_VALUE / 10)) {
                // no room left for another digit
                break;
            }
            
            // do some scale adjusting here

            if(Math.abs(dividendMantissa) > (Long.MAX_VALUE / 10)) {
                // remainder is too large to scale up: scale the
                // divisor down instead, and continue
                divisorMantissa = divisorMantissa / 10;
                rhsExponent++;
            } else {
                // raise the remainder's scale by reducing its
                // exponent, and continue
                dividendMantissa = dividendMantissa * 10;
                lhsExponent--;
            }
            // The quotient gains a digit on both branches: a smaller dividend exponent or a larger
            // divisor exponent both lower the result exponent by one.
            total = total * 10;
        }
        
        // re-calculate the result exponent.
        resultExponent = lhsExponent - rhsExponent;
        
        // construct the result object and normalize
        LongDecimal result = new LongDecimal(total, resultExponent);
        
        result.normalize();

        return result;
    }

    // This method removes trailing factors of ten from the mantissa,
    // increasing the scale (exponent) accordingly.
    private void normalize() {
        if(mantissa == 0) {
            // there's nothing to normalize
            return;
        }
        // A zero mantissa would make this loop run forever, so the zero check above is required.
        while(mantissa % 10L == 0L) {
            // divide this number by 10 and
            // increase its scale to match
            mantissa = mantissa / 10L;
            exponent++;
        }
    }

    // is LHS bigger than RHS?
    private boolean greaterThan(LongDecimal rhs) {
        // This aligns the scales the same way add does, so very unequal scales can lose low digits
        // and compare as equal.
        long lhsExponent = this.exponent;
        long rhsExponent = rhs.exponent;
        long lhsMantissa = this.mantissa;
        long rhsMantissa = rhs.mantissa;

        // Ensure that both operands are at the same scale
        // (exponent)!
        while(lhsExponent != rhsExponent) {
            // here the operands are different in scale
            if(lhsExponent > rhsExponent) {
                // LHS more digits than RHS
                if(Math.abs(lhsMantissa) < this.scaleLimit) {
                    // LHS high enough!  safe to scale up
                    lhsMantissa = lhsMantissa * 10;
                    lhsExponent--;
                } else {
                    // However, right hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    rhsMantissa = rhsMantissa / 10;
                    rhsExponent++;
                }
            } else if(lhsExponent < rhsExponent) {
                // RHS more digits than LHS
                if(Math.abs(rhsMantissa) < this.scaleLimit) {
                    // RHS high enough!  safe to scale up
                    rhsMantissa = rhsMantissa * 10;
                    rhsExponent--;
                } else {
                    // However, left hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    lhsMantissa = lhsMantissa / 10;
                    lhsExponent++;
                }
            }
        }
    
        if(lhsMantissa > rhsMantissa) {
            return true;
        }

        return false;
    }

    // is LHS smaller than RHS?
    private boolean lessThan(LongDecimal rhs) {
        long lhsExponent = this.exponent;
        long rhsExponent = rhs.exponent;
        long lhsMantissa = this.mantissa;
        long rhsMantissa = rhs.mantissa;

        // Ensure that both operands are at the same scale
        // (exponent)!
        while(lhsExponent != rhsExponent) {
            // here the operands are different in scale
            if(lhsExponent > rhsExponent) {
                // LHS more digits than RHS
                if(Math.abs(lhsMantissa) < this.scaleLimit) {
                    // LHS high enough!  safe to scale up
                    lhsMantissa = lhsMantissa * 10;
                    lhsExponent--;
                } else {
                    // However, right hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    rhsMantissa = rhsMantissa / 10;
                    rhsExponent++;
                }
            } else if(lhsExponent < rhsExponent) {
                // RHS more digits than LHS
                if(Math.abs(rhsMantissa) < this.scaleLimit) {
                    // RHS high enough!  safe to scale up
                    rhsMantissa = rhsMantissa * 10;
                    rhsExponent--;
                } else {
                    // However, left hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    lhsMantissa = lhsMantissa / 10;
                    lhsExponent++;
                }
            }
        }
    
        if(lhsMantissa < rhsMantissa) {
            return true;
        }

        return false;
    }

    // Are two numbers equal?
    private boolean equalsValue(LongDecimal rhs) {
        long lhsExponent = this.exponent;
        long rhsExponent = rhs.exponent;
        long lhsMantissa = this.mantissa;
        long rhsMantissa = rhs.mantissa;

        // A zero mantissa matches any other zero, whatever its exponent.
        if((lhsMantissa == 0 && rhsMantissa == 0)
           || (lhsMantissa == rhsMantissa && lhsExponent == rhsExponent)) {
            // either both really represent zero, or the mantissa
            // and exponent are the same; so they're equal!
            return true;
        }
        
        // exponents too far apart are treated as different values
        long diff = (lhsExponent - rhsExponent);
        // If the exponents differ by more than 20, the values are reported as unequal without any
        // alignment.
        if(diff < -20L || diff > 20L) {
            return false;
        }

        // Otherwise, ensure that both operands are at the
        // same scale (exponent)!
        while(lhsExponent != rhsExponent) {
            // here the operands are different in scale
            if(lhsExponent > rhsExponent) {
                // LHS more digits than RHS
                if(Math.abs(lhsMantissa) < this.scaleLimit) {
                    // LHS high enough!  safe to scale up
                    lhsMantissa = lhsMantissa * 10;
                    lhsExponent--;
                } else {
                    // However, right hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    rhsMantissa = rhsMantissa / 10;
                    rhsExponent++;
                }
            } else if(lhsExponent < rhsExponent) {
                // RHS more digits than LHS
                if(Math.abs(rhsMantissa) < this.scaleLimit) {
                    // RHS high enough!  safe to scale up
                    rhsMantissa = rhsMantissa * 10;
                    rhsExponent--;
                } else {
                    // However, left hand side has to
                    // accommodate.  So, we need to SCALE DOWN.
                    lhsMantissa = lhsMantissa / 10;
                    lhsExponent++;
                }
            }
        }
    
        if(lhsMantissa == rhsMantissa) {
            return true;
        }

        return false;
    }

    // return the negative of this floating point decimal value
    private LongDecimal negate() {
        return new LongDecimal(-mantissa, exponent);
    }
  
    // Arbitrary-precision transcendental functions

    // Integer-based arctangent approximation: the argument is folded
    // into [0, 1], reduced below pi/12 in steps of pi/6, and then
    // evaluated with a rational approximation.
    private static LongDecimal atan(LongDecimal v) {
        boolean negative = false;
        boolean inverted = false;
        int t = 0;

        if(v.lessThan(LongDecimal.ZERO)) {
            negative = true;
            v = v.negate();
        }
    
        // Values above one use the identity atan(v) = pi/2 - atan(1/v).
        if(v.greaterThan(LongDecimal.ONE)) {
            inverted = true;
            v = LongDecimal.ONE.divide(v);
        }
    
        while(v.greaterThan(LongDecimal.TWELFTH_PI)) {
            t++;
            // Each pass uses atan(v) = pi/6 + atan((v*sqrt3 - 1)/(v + sqrt3)), and t counts how
            // many pi/6 terms are added back later.
            LongDecimal inverse = LongDecimal.ONE.divide(v.add(SQRT3));
            v = v.multiply(SQRT3).subtract(LongDecimal.ONE).multiply(inverse);
        }
        
        LongDecimal W = v.multiply(v);
        // This is a rational approximation in W = v*v; the product U*v below gives the arctangent
        // on the reduced range.
        LongDecimal U = new LongDecimal(55913709L, -8L).divide(W.add(new LongDecimal(14087812L, -7L))).add(new LongDecimal(60310579L, -8L)).subtract(W.multiply(new LongDecimal(5160454L, -8L)));
        
        LongDecimal S = U.multiply(v);
        
        while(t > 0) {
            S = S.add(SIXTH_PI);
            t--;
        }

        if(inverted) {
            S = HALF_PI.subtract(S);
        }

        if(negative) {
            S = S.negate();
        }

        return S;
    }

    // Two-argument arctangent of lhs / rhs with quadrant handling
    // (atan2-style), built on the arctangent above.
    public static LongDecimal atan2(LongDecimal lhs, LongDecimal rhs) {
        if(lhs.equalsValue(LongDecimal.ZERO) && rhs.equalsValue(LongDecimal.ZERO)) {
            return new LongDecimal(LongDecimal.ZERO);
        }
        if(rhs.greaterThan(LongDecimal.ZERO)) {
            return atan(lhs.divide(rhs));
        }
        if(rhs.lessThan(LongDecimal.ZERO)) {
            if(lhs.lessThan(LongDecimal.ZERO)) {
                // With rhs negative, the sign of lhs chooses between the third and second
                // quadrants.
                return PI.subtract(atan(lhs.divide(rhs))).negate();
            } else {
                return PI.subtract(atan(lhs.divide(rhs).negate()));
            }
        } else {
            // When rhs is zero, the result is plus or minus pi/2 depending on the sign of lhs.
            if(lhs.lessThan(LongDecimal.ZERO)) {
                return HALF_PI.negate();
            } else {
                return new LongDecimal(LongDecimal.HALF_PI);
            }
        }
    }
}
