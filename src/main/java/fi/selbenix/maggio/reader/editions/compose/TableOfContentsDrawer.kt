/*
 * Builds the reader's table-of-contents side drawer with Jetpack Compose. TableOfContentsDrawer
 * wraps the screen content in a ModalNavigationDrawer whose sheet is a LazyColumn holding one row
 * per article index. Tapping a row starts closing the drawer and reports the page id.
 * ListenToDrawerStateEvents turns open and close changes into analytics events tagged with the
 * current orientation. When the edition has no articles, no drawer, scope or listener is created,
 * and the content receives false instead of true.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.LegacyArticle
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderEvent
import kotlinx.coroutines.launch
import java.util.UUID

@Composable
fun ListenToDrawerStateEvents(
    drawerState: DrawerState,
    configuration: Configuration,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // The flow is keyed on drawerState, so it is rebuilt only when a different DrawerState
    // instance arrives. snapshotFlow re-reads currentValue on each change and emits only when the
    // boolean differs, so a Closed to Open change produces one true.
    val currentValueFlow = remember(drawerState) {
        snapshotFlow {
            drawerState.currentValue == DrawerValue.Open
        }
    }
    CollectWithInitialSkip(currentValueFlow) { currentValue ->
        val orientation = configuration.analyticsOrientation()
        if (currentValue) {
            onEvent(EditionsReaderEvent.DidOpenTOCList(orientation))
        } else {
            onEvent(EditionsReaderEvent.DidCloseTOCList(orientation))
        }
    }
}

@Composable
fun TableOfContents(
    model: EditionsReaderModel,
    onArticleClick: (pageId: UUID) -> Unit
) {
    ModalDrawerSheet(drawerShape = RectangleShape) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .background(color = Color.White),
            contentPadding = PaddingValues(
                top = 20.dp,
                bottom = 20.dp,
                start = 0.dp,
                end = 0.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the index is passed, so the row looks up its own article. The count is read
            // again on every recomposition of the list.
            items(model.edition.articles.size) { index ->
                TableOfContentsRow(
                    model = model,
                    onArticleClick = onArticleClick,
                    index = index
                )
            }
        }
    }
}

@Composable
fun TableOfContentsDrawer(
    modifier: Modifier = Modifier,
    state: DrawerState = rememberDrawerState(DrawerValue.Closed),
    model: EditionsReaderModel,
    onArticleClick: (pageId: UUID) -> Unit,
    onEvent: (event: EditionsReaderEvent) -> Unit,
    content: @Composable (drawerState: Boolean) -> Unit,
) {
    // Without articles, show the content without any drawer.
    if (model.edition.articles.isEmpty()) {
        // The false tells the content that no drawer exists. Returning here skips every remembered
        // value below, so none of them is created for an empty edition.
        content(false)
        return
    }

    val scope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    // Analytics listening is set up only on the drawer path, after the empty check.
    ListenToDrawerStateEvents(
        drawerState = state,
        configuration = configuration,
        onEvent = onEvent
    )
    // Drag gestures are disabled, so the drawer does not follow swipes. It moves only when code
    // calls open or close on state.
    ModalNavigationDrawer(
        drawerContent = {
            TableOfContents(model) { pageId ->
                scope.launch {
                    // close suspends while the drawer animates, so it runs in the remembered
                    // scope. onArticleClick runs right after the launch without waiting, so
                    // navigation starts while the drawer is still closing.
                    state.close()
                }
                onArticleClick(pageId)
            }
        },
        modifier = modifier,
        drawerState = state,
        gesturesEnabled = false,
        content = {
            content(true)
        },
    )
}

@Composable
fun TableOfContentsItem(
    article: LegacyArticle, onClick: () -> Unit = {}
) {
    // The same remembered source feeds both clickable and the pressed state. Because indication is
    // null, the color swap below is the only visual press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // While pressed, the item shows white text on dark gray. When released, it shows black text on
    // white.
    val textColor = if (isPressed) Color.White else Color.Black
    val backgroundColor = if (isPressed) Color.DarkGray else Color.White
    Box(
        modifier = Modifier
            .background(color = backgroundColor)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .fillMaxWidth(1f)
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 15.dp)
        ) {
            // The kicker is drawn only when it is non-null and non-empty, whereas the title below
            // is drawn whenever it is non-null, even if empty.
            article.kicker?.let { kicker ->
                if (kicker.isNotEmpty()) {
                    Text(
                        modifier = Modifier,
                        text = kicker,
                        color = textColor,
                        fontSize = 12.sp
                    )
                }
            }

            Row(
                verticalAlignment = Alignment.Top
            ) {
                // A weight of 1f gives the title all width left over after the page number, which
                // pushes the number to the end and top-aligns it with the title's first line.
                article.title?.let { articleTitle ->
                    Text(
                        modifier = Modifier.weight(1f),
                        text = articleTitle,
                        color = textColor,
                        fontSize = 19.sp
                    )
                }
                // The page number is drawn in every case, with no null or empty check.
                Text(
                    modifier = Modifier.alpha(0.7f),
                    text = article.pageNumber,
                    color = textColor,
                    fontSize = 16.sp
                )
            }

            article.author?.let {
                if (it.isNotEmpty()) {
                    Text(
                        modifier = Modifier,
                        text = it,
                        color = textColor,
                        fontSize = 12.sp
                    )
                }
            }

            article.shortDescription?.let {
                if (it.isNotEmpty()) {
                    Text(
                        modifier = Modifier.alpha(0.8f),
                        text = it,
                        color = textColor,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Serif
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
fun TableOfContentsItemPreview() {
    // The preview fills every text field and uses the default no-op onClick, so taps do nothing
    // here.
    TableOfContentsItem(
        LegacyArticle(
            "Title",
            "Author",
            "Kicker",
            "Short description",
            emptyList(),
            "1"
        )
    )
}
