/*
 * Maps a material's unit conversion direction to the one-letter code stored in unitconvertdir.
 * Each constant names which way quantities flow between the unit and the auxiliary unit, through
 * the base unit.
 */
package kd.scmc.pm.enums;

/**
 * The directions in which a material's quantities convert between its units, stored in the
 * material's unitconvertdir.
 */
public enum UnitConvertDirEnum {

	/** From the auxiliary unit through the base unit to the unit. */
	U2ND_UINV("A"),
	/** From the unit through the base unit to the auxiliary unit. */
	UINV_U2ND("B"),
	/** Both directions. */
	UINVANDU2ND("C");

	/**
	 * The stored code that is compared with the material's field value.
	 */
	private String value;

	private UnitConvertDirEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
