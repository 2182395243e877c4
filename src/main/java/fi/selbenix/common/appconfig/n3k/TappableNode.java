package fi.selbenix.common.appconfig.n3k;

import java.util.List;

public interface TappableNode {
    ExpressionTreeNode getTapTarget();

    List<ExpressionTreeNode> getTapTargets();
}
