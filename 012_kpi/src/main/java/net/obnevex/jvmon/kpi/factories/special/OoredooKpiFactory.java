package net.obnevex.jvmon.kpi.factories.special;

import net.obnevex.jvmon.kpi.KpiFactory;

/**
 * Place of the curves specific to the Ooredoo deployments. No rule of theirs is known here, so it
 * keeps the no-op defaults of {@link KpiFactory} and adds no curve.
 */
public class OoredooKpiFactory implements KpiFactory {

}
