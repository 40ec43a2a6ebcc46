package ru.alneria.sdk.directory

/** Address component. */
class AddressComponent private constructor(val value: Any, private val index: Byte) {

  /**
   * Index tags the variant: 0 street, 1 number, 2 location; the getters and match rely on these
   * values.
   */
  constructor(streetAddress: AddressStreet) : this(streetAddress, 0)

  constructor(number: AddressNumber) : this(number, 1)

  constructor(location: AddressLocation) : this(location, 2)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is AddressComponent) return false

    // Index is compared too, so equal payloads under different variants stay unequal.
    return this.index == other.index && this.value == other.value
  }

  /** Getter for variant type. If variant does not matches requested variant, returns null. */
  val asLocation: AddressLocation?
    get() {
      return if (index == 2.toByte()) value as AddressLocation else null
    }

  /**
  * Getter for variant type. If variant does not matches requested variant, returns null.
  * Address component number.
  */
  val asNumber: AddressNumber?
    get() {
      return if (index == 1.toByte()) value as AddressNumber else null
    }

  /**
  * Getter for variant type. If variant does not matches requested variant, returns null.
  * Address component consisting of street name and house number.
  */
  val asStreetAddress: AddressStreet?
    get() {
      return if (index == 0.toByte()) value as AddressStreet else null
    }

  /** Variant check. */
  val isLocation: Boolean
    get() {
      return index == 2.toByte()
    }

  /** Variant check. */
  val isNumber: Boolean
    get() {
      return index == 1.toByte()
    }

  /** Variant check. */
  val isStreetAddress: Boolean
    get() {
      return index == 0.toByte()
    }

  /** Pattern-matching style method. */
  fun <T> match(
      streetAddress: (AddressStreet) -> T,
      number: (AddressNumber) -> T,
      location: (AddressLocation) -> T,
  ): T {
    // Only the three constructors set index, always to 0, 1 or 2, so the else branch is
    // unreachable.
    return when (index) {
      0.toByte() -> streetAddress(value as AddressStreet)
      1.toByte() -> number(value as AddressNumber)
      2.toByte() -> location(value as AddressLocation)
      else -> throw RuntimeException("Invalid variant index")
    }
  }

  override fun hashCode(): Int {
    // Hash combines index and value, consistent with equals.
    var result = index.hashCode()
    result = 31 * result + value.hashCode()
    return result
  }

  override fun toString(): String {
    return "AddressComponent($value)"
  }
}
