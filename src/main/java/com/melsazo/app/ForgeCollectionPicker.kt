/*
 * Connects user collections to the TV interface. A gateway adapter over CollectionsRepository
 * stamps and converts presentations before storing them. Plain helpers decide whether an item can
 * be filed, build picker rows, and turn repository changes into toggle or create-and-add outcomes.
 * The menu action and the Details button read the launcher from LocalForgeCollectionLauncher and
 * watch its membership flow. The picker observes collections through the gateway and shows either
 * the naming dialog or the action menu, launching each change in its own coroutine scope.
 */
package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionChange
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.CollectionPresentation
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Lanceur du sélecteur de collections fourni à l'arbre composable ; null lorsqu'aucun n'est installé.
val LocalForgeCollectionLauncher = staticCompositionLocalOf<ForgeCollectionLauncher?> { null }

/**
 * metadata may be null and is passed unchanged to the presentation converter; every other call
 * goes straight to the repository.
 */
fun forgeCollectionMembershipGateway(repository: CollectionsRepository, metadata: MediaMetadataStore?,): ForgeCollectionMembershipGateway = object : ForgeCollectionMembershipGateway {
  override fun observe(connectionId: ConnectionId): Flow<List<UserCollection>> = repository.observeCollections(connectionId)
  override suspend fun create(connectionId: ConnectionId, name: String): CollectionId? = repository.createCollection(connectionId, name)
  /**
  * Horodate la présentation fournie puis la convertit au format stocké avant l'ajout ; sans présentation, l'item est ajouté sans présentation.
  */
  override suspend fun addItem(connectionId: ConnectionId, id: CollectionId, ref: CollectionItemRef, presentation: CollectionPresentation?,): CollectionChange {
    // The timestamp is taken at insert time, so a presentation built earlier is still recorded as
    // updated now; a null presentation stays null.
    val stamped = presentation?.copy(updatedAtMillis = System.currentTimeMillis())
    // The converter gets a one-entry map keyed by ref, plus a lambda that reads a single emission
    // of the stored presentations; its result is looked up by ref, so a missing key gives null and
    // the item is added with no presentation.
    val stored = stamped?.let { forgeCollectionPresentationToStore(
        metadata = metadata, connectionId = connectionId, observations = mapOf(ref to it),
        ) { repository.observePresentations(connectionId).first() }[ref] }
    return repository.addItem(connectionId, id, ref, stored)
  }
  override suspend fun removeItem(connectionId: ConnectionId, id: CollectionId, ref: CollectionItemRef): CollectionChange =
    repository.removeItem(connectionId, id, ref)
}
/**
 * Indique si un item de ce type peut être classé : tous les types pour une connexion Xtream, sinon seulement les chaînes en direct.
 */
fun forgeCollectionSupports(connectionType: ConnectionType?, type: CollectionItemType): Boolean = connectionType == ConnectionType.Xtream || type == CollectionItemType.Live
/** Transforme les collections en lignes pour le sélecteur, triées par [UserCollection.order].
 */
fun forgeCollectionPickerRows(collections: List<UserCollection>, ref: CollectionItemRef,): List<ForgeCollectionPickerRow> = collections.sortedBy { it.order }
  .map { ForgeCollectionPickerRow(id = it.id, name = it.name, member = it.contains(ref), itemCount = it.entries.size,) }
/** Détermine si l'item est déjà dans au moins une collection de la liste. */
fun forgeIsInAnyCollection(collections: List<UserCollection>, ref: CollectionItemRef,): Boolean = collections.any { it.contains(ref) }
/**
 * Bascule l'appartenance d'un item à une collection : ajoute s'il n'y est pas, le retire s'il y est.
 */
suspend fun forgeToggleMembership(gateway: ForgeCollectionMembershipGateway, connectionId: ConnectionId,
  collection: UserCollection, ref: CollectionItemRef, presentation: CollectionPresentation? = null,
): ForgeMembershipOutcome = if (!collection.contains(ref)) {
  // Membership is decided from the passed collection snapshot, not re-read; only a successful
  // CollectionChange yields Added, which carries the collection name for the notice.
  gateway.addItem(connectionId, collection.id, ref, presentation).isForgeSuccess().let {
    if (it) ForgeMembershipOutcome.Added(collection.name) else ForgeMembershipOutcome.Failed
  }
  } else {
    // Removal uses the same rule: an unsuccessful change becomes Failed, with no name.
    gateway.removeItem(connectionId, collection.id, ref).isForgeSuccess().let {
      if (it) ForgeMembershipOutcome.Removed(collection.name) else ForgeMembershipOutcome.Failed
    }
  }
/**
 * Crée une collection nommée puis y insère [ref].
 *
 * Si la création réussit mais que l'insertion échoue, renvoie [ForgeCreateAndAddOutcome.CreatedOnly] plutôt que [ForgeCreateAndAddOutcome.Failed] : la collection existe déjà et est simplement vide.
 */
suspend fun forgeCreateAndAdd(gateway: ForgeCollectionMembershipGateway, connectionId: ConnectionId,
  name: String, ref: CollectionItemRef, presentation: CollectionPresentation? = null,
): ForgeCreateAndAddOutcome {
  // A name that forgeCollectionNameToSave rejects fails here, before the gateway is called at all.
  val cleaned = forgeCollectionNameToSave(name) ?: return ForgeCreateAndAddOutcome.Failed
  // CancellationException is rethrown so that a cancelled coroutine stops instead of being
  // reported as Failed; any other exception, or a null id, also ends in Failed.
  val id = try {
    gateway.create(connectionId, cleaned)
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    null
  } ?: return ForgeCreateAndAddOutcome.Failed
  // The cleaned name, not the raw input, is carried in both outcomes, so the notice shows what was
  // actually saved.
  val added = gateway.addItem(connectionId, id, ref, presentation).isForgeSuccess()
  return if (added) ForgeCreateAndAddOutcome.CreatedAndAdded(cleaned) else ForgeCreateAndAddOutcome.CreatedOnly(cleaned)
}
/**
 * Action de menu contextuel ouvrant le sélecteur de collections. Null lorsque le lanceur n'est pas installé ou que l'élément n'est pas classable.
 */
@Composable
fun forgeCollectionMenuAction(ref: CollectionItemRef, title: String, imageUrl: String?, onOpen: () -> Unit = {},
): ForgeCinematicMenuAction? {
  // If no launcher is installed, or the launcher refuses this ref, the function returns null and
  // the caller shows no menu entry.
  val launcher = LocalForgeCollectionLauncher.current?.takeIf { it.supports(ref) } ?: return null
  // The flow is remembered per launcher and ref, so recomposition does not subscribe again; until
  // the first emission, membership is false, which gives an outlined glyph and no status.
  val membership by remember(launcher, ref) { launcher.membership(ref) }.collectAsState(initial = false)
  val label = stringResource(R.string.collection_menu_action)
  // The click runs onOpen first, then opens the picker for this ref, title and image.
  val open = remember(onOpen, launcher, ref, title, imageUrl) { { onOpen(); launcher.open(ref, title, imageUrl) } }
  return ForgeCinematicMenuAction(
    label = label,
    onClick = open,
    icon = { color -> ForgeGlyphCollection(tint = color, filled = membership, size = 18.dp) },
    status = if (membership) stringResource(R.string.collection_menu_status_member) else null,
    statusColor = ForgeCinematicColors.accent,
  )
}
/**
 * Bouton Collections de la section Détails ; n'affiche rien si le lanceur manque ou si l'élément n'est pas classable.
 */
@Composable
fun CinematicDetailsCollections(ref: CollectionItemRef, title: String, imageUrl: String?,) {
  // Emits nothing when there is no launcher or the ref is not supported.
  val launcher = LocalForgeCollectionLauncher.current?.takeIf { it.supports(ref) } ?: return
  val member by remember(launcher, ref) { launcher.membership(ref) }.collectAsState(initial = false)
  // Unlike the menu action, no extra callback runs before the picker opens.
  val open = remember(launcher, ref, title, imageUrl) { { launcher.open(ref, title, imageUrl) } }
  ForgeCinematicIconButton(
    onClick = open,
    contentDescription = stringResource(if (member) R.string.cin_details_collections_member else R.string.cin_details_collections),
    selected = member,
  ) {
    ForgeGlyphCollection(tint = LocalContentColor.current, filled = member, size = 20.dp)
  }
}
/**
 * Sélecteur de collections : une ligne par collection pour ajouter ou retirer l'item, plus une entrée pour créer une nouvelle collection.
 */
@Composable
fun ForgeCollectionPicker(target: ForgeCollectionTarget, connectionId: ConnectionId,
  gateway: ForgeCollectionMembershipGateway, onNotice: (String) -> Unit, onDismiss: () -> Unit,
) {
  // The value stays null until the gateway's flow first emits, and the early return below draws
  // nothing until then.
  val collections by remember(gateway, connectionId) { gateway.observe(connectionId) }
    .collectAsState(initial = null)
  // The naming state is keyed on target, so opening the picker for another item starts outside the
  // dialog.
  var naming by remember(target) { mutableStateOf<PickerNaming>(PickerNaming.None) }
  val scope = rememberCoroutineScope()
  val failureFallback = stringResource(R.string.collections_feedback_failed)
  val resources = LocalContext.current.resources
  val current = collections ?: return
  val rows = forgeCollectionPickerRows(current, target.ref)
  // The index by id lets a click act on the latest UserCollection rather than on the row's copied
  // fields.
  val byId = current.associateBy { it.id }

  // While naming, the dialog replaces the whole menu; the return skips building the actions.
  if (naming == PickerNaming.Create) {
    val dialogTitle = stringResource(R.string.collections_create_title)
    val confirmLabel = stringResource(R.string.collections_create)
    val instanceKey = "picker-" + forgeCollectionItemKey(target.ref)
    val onDismissNaming = remember(naming) { { naming = PickerNaming.None } }
    // naming is reset before the launch, so the dialog closes at once while creation runs in the
    // picker's coroutine scope.
    val onConfirm: (String) -> Unit = { name ->
      naming = PickerNaming.None
      scope.launch { forgeCollectionCreateAndAddNotice(
          gateway, connectionId, name, target, onNotice, resources, failureFallback) }
    }
    ForgeCollectionNameDialog(title = dialogTitle, initialName = "", saveLabel = confirmLabel,
      accent = instanceKey, onDismiss = onDismissNaming, onSave = onConfirm,
    )
    return
  }

  val actions = buildList {
    for (row in rows) {
      val onAction = remember(byId, row, scope, gateway, connectionId, target, onNotice, resources, failureFallback) { {
          // The collection is looked up when the click happens; if it has vanished from the latest
          // list, the click does nothing.
          val collection = byId[row.id]
          if (collection != null) scope.launch { forgeCollectionToggleNotice(
              gateway, connectionId, collection, target, onNotice, resources, failureFallback) }
        } }
      // A member row shows a minus glyph, meaning removal, and is marked selected; a non-member
      // row shows a plus.
      add(ForgeCinematicMenuAction(
          label = row.name, onClick = onAction, selected = row.member, keepOpen = true,
          icon = { color -> if (row.member) ForgeGlyphMinus(tint = color, size = 16.dp) else ForgeGlyphPlus(tint = color, size = 16.dp) },
        ))
    }
    // The final entry always follows the collection rows and switches the picker into naming mode.
    add(ForgeCinematicMenuAction(label = stringResource(R.string.collections_new),
        onClick = remember(naming) { { naming = PickerNaming.Create } }, icon = { color -> ForgeGlyphPlus(tint = color, size = 16.dp) },
      ))
  }

  // The when covers all three item types, so adding a type forces a new label here.
  val typeRes = when (target.ref.type) { CollectionItemType.Live -> R.string.collection_type_channel
    CollectionItemType.Series -> R.string.collection_type_series; CollectionItemType.Movie -> R.string.collection_type_movie }
  val typeLabel = stringResource(typeRes)
  val eyebrow = stringResource(R.string.collection_picker_eyebrow)
  // With no collections, the subtitle gives the empty message instead of the item type.
  val description = if (rows.isEmpty()) stringResource(R.string.collection_picker_empty) else typeLabel

  // Live items pass a null artworkUrl and, when the image URL is not blank, a logo composable
  // sized 76 by 48 dp instead; other types pass the URL as artwork.
  ForgeCinematicActionMenu(eyebrow = eyebrow, title = target.title, focusKey = "collection-picker-${forgeCollectionItemKey(target.ref)}",
    initialInputState = TvContextMenuInputState.Armed, onDismiss = onDismiss, actions = actions, subtitle = description,
    artworkUrl = target.imageUrl.takeIf { target.ref.type != CollectionItemType.Live },
    artwork = when {
      target.ref.type == CollectionItemType.Live && !target.imageUrl.isNullOrBlank() ->
      { { ForgeCollectionLogo(url = target.imageUrl, name = target.title, modifier = Modifier.size(width = 76.dp, height = 48.dp),) } }
      else -> null
    },
  )
}
/**
 * Draws two overlapping rounded squares, each 60 percent of the side: the back one is stroked at
 * (30%, 10%), the front one at (10%, 30%) is filled when filled is true and stroked otherwise. At
 * 20 dp, each square is 12 dp wide with a 2.4 dp corner radius, while the stroke stays 1.6 dp at
 * every size.
 */
@Composable
fun ForgeGlyphCollection(tint: Color, filled: Boolean = false, modifier: Modifier = Modifier, size: Dp = 16.dp) {
  Canvas(modifier = modifier.size(size)) {
    val w = this.size.width
    val h = this.size.height
    val stroke = Stroke(1.6.dp.toPx())
    drawRoundRect(tint, topLeft = Offset(w * 0.3f, h * 0.1f), size = Size(w * 0.6f, h * 0.6f), cornerRadius = CornerRadius(w * 0.12f), style = stroke)
    if (filled) drawRoundRect(tint, topLeft = Offset(w * 0.1f, h * 0.3f), size = Size(w * 0.6f, h * 0.6f),
        cornerRadius = CornerRadius(w * 0.12f), )
    else drawRoundRect(tint, topLeft = Offset(w * 0.1f, h * 0.3f), size = Size(w * 0.6f, h * 0.6f),
        cornerRadius = CornerRadius(w * 0.12f), style = stroke,)
  }
}
