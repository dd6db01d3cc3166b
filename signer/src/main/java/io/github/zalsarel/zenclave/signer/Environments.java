package io.github.zalsarel.zenclave.signer;

import java.util.List;
import java.util.Optional;

/**
 * The known canisters, looked up by the canister id, and the public mainnet
 * endpoint.
 */
public final class Environments {

  /**
   * This host is used whenever the route has no local port.
   */
  public static final String MAINNET_HOST = "https://icp-api.io";

  /** The revocation-list canister used by the homologation environments. */
  private static final String HOMOLOGATION_REVOCATION = "uxuwg-4yaaa-aaaay-aadsa-cai";

  public record Environment(String name, String canisterId, String revocationCanisterId) {}

  /**
   * Both entries are homologation canisters sharing one revocation canister.
   */
  private static final List<Environment> KNOWN =
      List.of(
          new Environment("Homologação", "fziei-liaaa-aaaau-ahbkq-cai", HOMOLOGATION_REVOCATION),
          new Environment("Homologação TEE", "rzj32-3aaaa-aaaay-aadoq-cai", HOMOLOGATION_REVOCATION));

  private Environments() {}

  public static Optional<Environment> byCanister(String canisterId) {
    // An unknown id gives an empty Optional. If ids repeat, the first entry wins.
    return KNOWN.stream().filter(e -> e.canisterId().equals(canisterId)).findFirst();
  }

  public static List<Environment> known() {
    return KNOWN;
  }
}
