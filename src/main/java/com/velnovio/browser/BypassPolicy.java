/*
 * Ranks candidate networks. score turns each Candidate into a number, or -1 when it is unusable,
 * and pickBest returns the index of the highest score in the list.
 */
package com.velnovio.browser;

import java.util.List;

public final class BypassPolicy {
	public static final int TRANSPORT_OTHER = 0;
	public static final int TRANSPORT_WIFI = 1;
	public static final int TRANSPORT_CELLULAR = 2;

	private BypassPolicy() { }

	public static final class Candidate {
		public final boolean isVpn;
		public final boolean hasInternet;
		public final boolean validated;
		public final int transport;
		public final boolean hasIpv6;

		public Candidate(boolean isVpn, boolean hasInternet, boolean validated, int transport) {
			// Candidates built this way report no IPv6, so they always fail when requireIpv6 is
			// true.
			this(isVpn, hasInternet, validated, transport, false);
		}

		public Candidate(boolean isVpn, boolean hasInternet, boolean validated, int transport, boolean hasIpv6) {
			this.isVpn = isVpn;
			this.hasInternet = hasInternet;
			this.validated = validated;
			this.transport = transport;
			this.hasIpv6 = hasIpv6;
		}
	}

	public static int score(Candidate candidate) {
		return score(candidate, false);
	}

	/**
	 * Score a candidate, requiring native IPv6 when requireIpv6 is true.
	 * Returns -1 for candidates that cannot be used.
	 */
	public static int score(Candidate candidate, boolean requireIpv6) {
		if (candidate == null || candidate.isVpn || !candidate.hasInternet) {
			return -1;
		}
		if (requireIpv6 && !candidate.hasIpv6) {
			return -1;
		}
		int base;
		if (candidate.transport == TRANSPORT_WIFI) {
			base = 3;
		} else if (candidate.transport == TRANSPORT_CELLULAR) {
			base = 2;
		} else {
			base = 1;
		}
		// Validation adds 2, so a validated cellular network (2 + 2 = 4) outranks an unvalidated
		// Wi-Fi one (3); any transport code other than Wi-Fi or cellular scores 1.
		return candidate.validated ? base + 2 : base;
	}

	public static int pickBest(List<Candidate> candidates) {
		return pickBest(candidates, false);
	}

	public static int pickBest(List<Candidate> candidates, boolean requireIpv6) {
		if (candidates == null) {
			return -1;
		}
		int bestIdx = -1;
		int bestScore = -1;
		for (int i = 0; i < candidates.size(); i += 1) {
			int s = score(candidates.get(i), requireIpv6);
			// Strictly greater, so ties keep the earliest index. Usable scores are at least 1
			// while bestScore starts at -1, so an empty list or one with only unusable candidates
			// returns -1.
			if (s > bestScore) {
				bestScore = s;
				bestIdx = i;
			}
		}
		return bestIdx;
	}
}
