package fi.selbenix.maggio.library.ui.editions.product;

import kotlinx.coroutines.flow.SharedFlow;

public interface EditionTapSource {
  SharedFlow getEditionTappedFlow();
}
