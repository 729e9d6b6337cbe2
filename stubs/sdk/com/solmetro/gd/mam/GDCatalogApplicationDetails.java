// Stand-in for the container SDK (built from what the launcher calls), not the real SDK.
package com.solmetro.gd.mam;

/** Details of one catalog application (the launcher reads none of them). */
public class GDCatalogApplicationDetails {
}
