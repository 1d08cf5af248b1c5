/*
 * A chat screen over the shared app state. It renders state.chat as a title, the store name and a
 * list of message bubbles, shows chatLoading and chatError above the list, and sends typed text
 * through vm.sendChat. While the screen is in composition, a loop asks the view model to refresh
 * the chat every five seconds; the view model owns the conversation and updates state.chat. The
 * draft text is local and is lost when the screen leaves composition.
 */
package com.dordera.clientes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dordera.clientes.AppUiState
import com.dordera.clientes.AppViewModel
import kotlinx.coroutines.delay

/** The chat opened with vm.openChat: the store's messages on the left, mine on the right. */
@Composable
fun SupportScreen(state: AppUiState, vm: AppViewModel) {
    // The local draft is cleared right after each send is requested.
    var texto by remember { mutableStateOf("") }
    // Mientras la pantalla está abierta, pide mensajes nuevos cada 5 segundos.
    LaunchedEffect(Unit) {
        // The loop ends only when the effect is cancelled as the screen leaves composition. The
        // delay comes first, so the first refresh happens five seconds after opening, not
        // immediately.
        while (true) {
            delay(5_000)
            vm.refreshChat()
        }
    }
    val chat = state.chat

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        // A null chat, a null conversation or a blank subject all fall back to the fixed title.
        Text(
            chat?.conversation?.subject?.ifBlank { null } ?: "Chat con la tienda",
            style = MaterialTheme.typography.titleLarge,
        )
        // The store name line is dropped entirely when the name is missing or blank.
        chat?.conversation?.storeName?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (state.chatLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.chatError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // weight(1f) gives the list all the height the other rows leave, which keeps the input row
        // at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A null chat renders as no messages. Each message's mine flag picks its side and
            // colour pair; for example, a message with mine set is right-aligned on primary with
            // onPrimary text.
            items(chat?.messages.orEmpty()) { m ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                ) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (m.mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (m.mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(m.message)
                            Text(m.createdAt, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Escribe un mensaje") },
            )
            Spacer(Modifier.width(8.dp))
            // The button is disabled while state.chatSending is true. The field is emptied as soon
            // as the send is requested, not when it succeeds.
            Button(
                onClick = {
                    vm.sendChat(texto)
                    texto = ""
                },
                enabled = !state.chatSending,
                shape = MaterialTheme.shapes.medium,
            ) { Text("Enviar") }
        }
    }
}
