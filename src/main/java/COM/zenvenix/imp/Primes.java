package COM.zenvenix.imp;

/**
 * Prime numbers for hash table sizes.
 */
public class Primes {

    /** Returns the smallest prime not less than n. */
    public static int nextPrime(int n) {
	if (n <= 2)
	    return 2;
	// Even numbers above 2 are never prime, so the search walks odd numbers only.
	if (n % 2 == 0)
	    n++;
	for (;; n += 2) {
	    boolean prime = true;
	    // d <= n / d tests d * d <= n without overflow. For n = 9, d = 3 divides, so the search
	    // moves on to 11.
	    for (int d = 3; d <= n / d; d += 2) {
		if (n % d == 0) {
		    prime = false;
		    break;
		}
	    }
	    if (prime)
		return n;
	}
    }
}
